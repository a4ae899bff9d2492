package com.gallavio.platform.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.ColumnSet;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableRecord;

/**
 * A database cursor that is also a {@link RecordCursor}: the platform tables return their query
 * results as one, so the same result can be walked record by record or handed to Android views
 * and adapters as a Cursor.
 */
public class CursorUtils extends CursorWrapper implements RecordCursor {

    private final ColumnSet columns;
    private final Table table;

    /**
     * Records get the columns of the cursor.
     */
    public CursorUtils(Cursor cursor) {
        this(cursor, null, null);
    }

    /**
     * Records get the given columns, read from the cursor columns of the same name.
     */
    public CursorUtils(Cursor cursor, ColumnSet columns) {
        this(cursor, columns, null);
    }

    public CursorUtils(Cursor cursor, ColumnSet columns, Table table) {
        super(cursor);
        this.columns = columns;
        this.table = table;
    }

    /**
     * The wrapped database cursor.
     */
    public Cursor getCursor() {
        return getWrappedCursor();
    }

    @Override
    public boolean hasMoreElements() {
        return getPosition() < getCount() - 1;
    }

    @Override
    public StorageRecord nextElement() {
        if (!moveToNext()) {
            return null;
        }
        return toRecord(this, columns != null ? columns : columnsOf(this), table);
    }

    /**
     * The columns of a cursor, without a key unless one is named "_id".
     */
    public static ColumnSet columnsOf(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        int[] types = new int[names.length];
        int key = -1;
        for (int i = 0; i < names.length; i++) {
            if ("_id".equals(names[i])) {
                key = i;
                types[i] = 1;
            }
        }
        return new ColumnSet(names, types, key, false);
    }

    /**
     * The record at the current row of the cursor.
     */
    public static StorageRecord toRecord(Cursor cursor, ColumnSet columns) {
        return toRecord(cursor, columns, null);
    }

    public static StorageRecord readCurrentRow(Cursor cursor, ColumnSet columns) {
        return toRecord(cursor, columns, null);
    }

    /**
     * Columns the cursor lacks are left unset; values keep the type the database stored them
     * with, whole numbers as Long.
     */
    public static StorageRecord toRecord(Cursor cursor, ColumnSet columns, Table table) {
        TableRecord record = new TableRecord(table, columns);
        for (int i = 0; i < columns.getColumnCount(); i++) {
            int index = cursor.getColumnIndex(columns.getColumnName(i));
            if (index < 0) {
                continue;
            }
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    record.setValue(i, null);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    record.setValue(i, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    record.setValue(i, cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    record.setValue(i, cursor.getBlob(index));
                    break;
                default:
                    record.setValue(i, cursor.getString(index));
                    break;
            }
        }
        return record;
    }
}
