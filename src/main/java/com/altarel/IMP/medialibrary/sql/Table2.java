/*
 * The base for table definitions: a name, the column definitions and an extra constraint clause,
 * all public fields that subclasses fill in.
 */
package com.altarel.IMP.medialibrary.sql;

public abstract class Table2 
{
	protected Table2( String name, ColumnDef[] cols, String addlConstraint )
	{
		this( name );

		columns = cols;
		constraint = addlConstraint;
	}

	protected Table2( String name )
	{
		tableName = name;
	}

	public String tableName;
	public ColumnDef[] columns;
	public String constraint;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "TABLE (" );
		sb.append( tableName );
		sb.append( ") {\n   " );

		for ( ColumnDef column : columns )
		{
			sb.append( column.toString() );
			// The check uses the column count, not the position: columns a and b print as "a, b,
			// ", and a single column prints with no separator.
			if ( columns.length - 1 > 0 )
				sb.append( ", " );
		}

		sb.append( "\n};" );

		return sb.toString();
	}
}
