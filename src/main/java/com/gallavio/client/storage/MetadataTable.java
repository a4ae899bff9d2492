package com.gallavio.client.storage;

/**
 * A table of item metadata, kept in the platform database. The platform creates every table as
 * one, so callers may treat any table they got from it as a metadata table.
 */
public abstract class MetadataTable extends Table {

    protected MetadataTable(String name, String[] columnNames, int[] columnTypes, int[] indexFlags,
                            int keyIndex, boolean autoIncrement) {
        super(name, columnNames, columnTypes, indexFlags, keyIndex, autoIncrement);
    }
}
