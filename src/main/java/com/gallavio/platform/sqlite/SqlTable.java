package com.gallavio.platform.sqlite;

import android.database.Cursor;

import com.gallavio.client.storage.ColumnSet;

import java.io.IOException;
import java.util.Map;

/**
 * A table of the platform SQLite database seen as such, for queries that join it with other
 * tables and hand the database cursor to Android. Every table the platform creates is one.
 */
public interface SqlTable {

    String getName();

    void open() throws IOException;

    ColumnSet getSchema();

    /**
     * @param columns the columns to return, all for null
     * @param aliases column name to the expression returned in its place
     * @param tables the tables to read, this one for null
     */
    Cursor query(String[] columns, Map<String, String> aliases, String selection, String[] selectionArgs,
                 String tables, String groupBy, String having, String orderBy, String limit, boolean distinct)
            throws IOException;
}
