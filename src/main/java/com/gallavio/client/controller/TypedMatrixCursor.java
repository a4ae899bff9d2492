/*
 * A MatrixCursor that reports caller-given column types instead of deriving them from the stored
 * values.
 */
package com.gallavio.client.controller;

import android.database.MatrixCursor;

public class TypedMatrixCursor extends MatrixCursor {

    private int[] columnTypes;

    public TypedMatrixCursor(String[] columnNames, int[] columnTypes, int initialCapacity) {
        super(columnNames, initialCapacity);

        this.columnTypes = columnTypes;
    }

    @Override
    public int getType(int column) {
        // columnTypes is indexed by column position, so it needs an entry for every column in
        // columnNames.
        return columnTypes[column];
    }
}
