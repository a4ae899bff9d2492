/*
 * Wraps an Android Cursor as a RowEnumerator and turns each row into a Record through buildRecord
 * and the table schema. The first flag makes the first read jump to the first row; each later read
 * steps one row forward. hasMoreElements compares the cursor position with the row count. close
 * releases the cursor.
 */
package com.gallavio.contacts.storage;

import android.database.Cursor;

class CursorRowIterator implements RowEnumerator  {

    private Cursor cursor;
    private TableSchema schema;
    private boolean first = true;

    public CursorRowIterator(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    /**
     * Returns null when the move fails, e.g. stepping past the last row.
     */
    private Record readRow(int move) {
        boolean result = false;
        if (this.first) {
            result = cursor.moveToFirst();
            this.first = false;
        } else {
            result = cursor.move(move);
        }
        Record ret = null;
        if (result) {
            ret = buildRecord(cursor, schema);
        }
        return ret;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public boolean hasMoreElements() {
        int cnt = cursor.getCount();
        // Example with 3 rows: before any read, first makes this true; after reading position 2, 2
        // < 2 is false.
        return cnt > 0 && (first || cursor.getPosition() < cnt - 1);
    }

    @Override
    public Record nextElement() {
        return readRow(1);
    }


    @Override
    public String toString() {
        // Saves the position, rewinds with reset, walks every row and then restores the position.
        // The output is the field names followed by each record's text, with no separators.
        int pos = cursor.getPosition();
        reset();
        StringBuilder result = new StringBuilder();
        if (hasMoreElements()) {
            Record r = nextElement();
            TableSchema schema = r.getSchema();
            for (int i = 0; i < schema.getFieldCount(); i++) {
                result.append(schema.getFieldName(i));
                if (i < schema.getFieldCount() - 1) {
                    result.append(", ");
                }
            }
            result.append(r.toString());
            while (hasMoreElements()) {
                r = nextElement();
                result.append(r.toString());
            }
        }
        cursor.moveToPosition(pos);
        // Only an empty cursor leaves the builder empty.
        if(result.toString().equals("")) {
            return "empty query result";
        } else {
            return result.toString();
        }
    }

    /**
     * Builds a record from the current row of a cursor
     */
    public static Record buildRecord(Cursor cursor, TableSchema schema) {
        // Values are read by column index, so the cursor's columns must follow the schema's field
        // order.
        Record ret = new Record(schema);
        int columnsCnt = cursor.getColumnCount();
        int schemaCnt = schema.getFieldCount();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            int fieldTypes[] = schema.getFieldTypes();
            switch (fieldTypes[i]) {
            case 1: // integer
                // A SQL NULL leaves that field unset in the Record.
                if (! cursor.isNull(i)) {
                    long val = cursor.getLong(i);
                    ret.setValue(i, val);
                }
                break;
            case 0: // text
            case 2: // text, case insensitive
                if (! cursor.isNull(i)) {
                    String val = cursor.getString(i);
                    ret.setValue(i, val);
                }
                break;
            default:
                // Only types 0, 1 and 2 are readable; any other type aborts the row.
                throw new IllegalStateException("Unknown field type "
                    + fieldTypes[i]);
            }
        }
        return ret;
    }

    /**
     * Sets first again so the next nextElement returns the first row.
     */
    public void reset() {
        cursor.moveToFirst();
        this.first = true;
    }


}
