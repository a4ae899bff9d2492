/*
 * Groups the parts of one schema entry: a name and a label, two ClassColumnTables passed as the
 * primary and foreign keys, and a PairIndexTable link.
 */
package com.altarel.IMP.medialibrary.sql;

public final class TableSchema 
{
	public TableSchema( String name1, String name2, ClassColumnTable pkTable1, ClassColumnTable fkTable1, PairIndexTable indexTable )
	{
		name = name1;
		label = name2;

		primaryKeys = pkTable1;

		foreignKeys = fkTable1;

		link = indexTable;
	}

	public String name;
	public String label;

	public ClassColumnTable primaryKeys;
	public ClassColumnTable foreignKeys;

	public PairIndexTable link;
}
