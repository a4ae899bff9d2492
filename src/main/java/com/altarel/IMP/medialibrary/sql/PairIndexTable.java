/*
 * Defines a link table between two tables. It has an INTEGER column for each side, an optional
 * ZINDEX column, then any extra columns. A unique constraint on the pair of side columns replaces
 * the existing row on conflict.
 */
package com.altarel.IMP.medialibrary.sql;

public final class PairIndexTable extends Table2 
{
	public PairIndexTable( String tableName, String column1, Table2 table1, String column2, Table2 table2, boolean hasZIndex )
	{
		this( tableName, column1, table1, column2, table2, null, hasZIndex );
	}

	public String getColumnName( Table2 table )
	{
		// Tables are matched by identity. If the same table is on both sides, the left column is
		// returned; a table on neither side gives null.
		if ( table == leftTable )
			return leftColumn;
		else if ( table == rightTable )
			return rightColumn;

		return null;
	}
	public PairIndexTable( String tableName, String column1, Table2 table1, String column2, Table2 table2, ColumnDef[] columns, boolean hasZIndex )
	{
		super( tableName );

		leftColumn = column1;
		leftTable = table1;

		rightColumn = column2;
		rightTable = table2;

		// Example: with hasZIndex and two extras, the array holds 2 + 1 + 2 = 5 columns: column1,
		// column2, ZINDEX, then the extras in order.
		int totalColumns = 2;
		if ( hasZIndex )
			totalColumns += 1;

		int extras = 0;
		if ( columns != null )
		{
			extras = columns.length;
			totalColumns += extras;
		}

		super.columns = new ColumnDef[ totalColumns ];

		int index = 0;
		super.columns[ index++ ] = new ColumnDef( column1, "INTEGER" );
		super.columns[ index++ ] = new ColumnDef( column2, "INTEGER" );
		if ( hasZIndex )
			super.columns[ index++ ] = new ColumnDef( "ZINDEX", "integer" );

		if ( extras > 0 )
		{
			for ( int i = 0; i < extras; i++ )
				super.columns[ index++ ] = columns[ i ];
		}

		// This replaces any constraint set before; ON CONFLICT REPLACE makes inserting an existing
		// pair overwrite that row instead of failing.
		super.constraint = "UNIQUE (" + column1 + "," + column2 + ") ON CONFLICT REPLACE";
	}

	public String getLeftColumn()
	{
		return leftColumn;
	}

	public String getRightColumn()
	{
		return rightColumn;
	}

	private String leftColumn;
	private Table2 leftTable;

	private String rightColumn;
	private Table2 rightTable;
}
