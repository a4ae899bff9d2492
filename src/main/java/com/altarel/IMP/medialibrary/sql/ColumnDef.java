/*
 * Describes one table column: its name, its SQL type text, a COLUMN_TYPE_ code that
 * PropertySqlMapper switches on to convert values, the MediaProperty it maps, and whether it is
 * the id key column.
 */
package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.MediaProperty;

public final class ColumnDef
{
	public static final int COLUMN_TYPE_TEXT   = 0;
	public static final int COLUMN_TYPE_INT    = 1;
	public static final int COLUMN_TYPE_LONG   = 2;
	public static final int COLUMN_TYPE_REAL   = 3;
	public static final int COLUMN_TYPE_FLOAT  = 4;
	public static final int COLUMN_TYPE_URL    = 5;
	public static final int COLUMN_TYPE_DATE   = 6;
	public static final int COLUMN_TYPE_BLOB   = 7;

	public ColumnDef( MediaProperty prop, String sqlType, int type )
	{
		property = prop;
		columnName = prop.getName();
		this.sqlType = sqlType;
		this.type = type;
		// isKey is true only for the column named like DatabaseSchema.idProperty; fillMap skips
		// such columns.
		isKey = DatabaseSchema.idProperty.getName().equals( columnName );
	}

	/**
	 * Name-only columns have no property and a type of -1, which PropertySqlMapper's conversion
	 * switches reject with IllegalArgumentException; isKey stays false.
	 */
	public ColumnDef( String name, String sqlType )
	{
		property = null;
		columnName = name;
		this.sqlType = sqlType;
		type = -1;
	}

	public MediaProperty property;
	public String columnName;
	public String sqlType;
	public int type;
	public boolean isKey;

	/**
	 * Ignores property and isKey; two definitions are equal when their name, SQL type text and
	 * type code all match.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( obj instanceof ColumnDef )
		{
			ColumnDef def = (ColumnDef) obj;
			return ( def.columnName.equals( columnName ) && def.sqlType.equals( sqlType ) && def.type == type );
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields as equals, so equal definitions hash alike.
		return columnName.hashCode() + sqlType.hashCode() + ( type << 3 );
	}

	@Override
	public String toString()
	{
		return columnName + " " + sqlType + " " + type;
	}
}
