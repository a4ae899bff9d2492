/*
 * A table definition that also carries the Java classes kept in it: either a single class or the
 * given array, which is stored in columnTypes as passed.
 */
package com.altarel.IMP.medialibrary.sql;

public final class ClassColumnTable extends Table2 
{
	public ClassColumnTable( String tableName, Class< ? > c1, ColumnDef[] columns, String constraint ) 
	{
		super( tableName, columns, constraint );

		columnTypes = new Class< ? >[ 1 ];
		columnTypes[ 0 ] = c1;
	}

	public ClassColumnTable( String tableName, Class< ? >[] classes, ColumnDef[] columns, String constraint )
	{
		super( tableName, columns, constraint );

		columnTypes = classes;
	}

	public Class< ? >[] columnTypes;
}
