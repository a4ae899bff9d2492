package com.gallavio.contacts.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The contacts table kept in SQLite: one row per synced raw contact with the version the contact
 * had when it was last synced. The rows live in the database that the customization names for
 * the synced contacts, in a table named after the sync source.
 */
public class ContactStorage extends ContactsTable {

    private static final String TAG_LOG = "ContactStorage";

    /** The raw contact id, the key of the table */
    public static final String FIELD_ID = "_id";
    /** The version of the raw contact when it was last synced */
    public static final String FIELD_VERSION = "version";

    private static final String[] FIELD_NAMES = { FIELD_ID, FIELD_VERSION };
    private static final int[] FIELD_TYPES = { 1, 1 };

    private final ContactsDatabaseHelper helper;
    private SQLiteDatabase db;

    public ContactStorage(Context context, String dbName, String tableName) {
        super(tableName, FIELD_NAMES, FIELD_TYPES, 0, false);
        this.helper = ContactsDatabaseHelper.getInstance(context.getApplicationContext(), dbName);
    }

    /**
     * Opens the database on first use and makes sure the table exists in it, moving it over from
     * an older database file of its own when there is one.
     */
    private synchronized SQLiteDatabase getDatabase() throws IOException {
        if (db == null || !db.isOpen()) {
            try {
                db = helper.getWritableDatabase();
                helper.migrateTable(db, getTableName(), this);
            } catch (SQLiteException e) {
                throw new IOException("Cannot open table " + getTableName() + ": " + e);
            }
        }
        return db;
    }

    /**
     * A spec selects the rows whose fields equal its parameters; inverse selects the other rows.
     * A limit below zero means no limit.
     */
    @Override
    public RowEnumerator queryRange(QuerySpec spec, int sortFld, boolean desc,
                                    int limit, boolean inverse) throws IOException {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (spec != null) {
            for (Map.Entry<String, String> param : spec.getParams().entrySet()) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append(param.getKey()).append("=?");
                args.add(param.getValue());
            }
            if (inverse && where.length() > 0) {
                where.insert(0, "NOT (").append(")");
            }
        }
        String orderBy = sortFld >= 0 ? getFieldName(sortFld) + (desc ? " DESC" : " ASC") : null;
        String limitClause = limit >= 0 ? String.valueOf(limit) : null;
        try {
            Cursor cursor = getDatabase().query(getTableName(), FIELD_NAMES,
                    where.length() > 0 ? where.toString() : null,
                    args.isEmpty() ? null : args.toArray(new String[0]),
                    null, null, orderBy, limitClause);
            return new CursorRowIterator(cursor, getSchema());
        } catch (SQLiteException e) {
            throw new IOException("Cannot query table " + getTableName() + ": " + e);
        }
    }

    /**
     * Every query reads from the database when it is run, so there is no position to go back to.
     */
    @Override
    public void rewind() throws IOException {
        getDatabase();
    }

    @Override
    protected void doInsert(Record r) throws IOException, ConstraintViolationException {
        try {
            getDatabase().insertOrThrow(getTableName(), null, toContentValues(r));
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.toString(), getKeyIndex());
        } catch (SQLiteException e) {
            throw new IOException("Cannot insert in table " + getTableName() + ": " + e);
        }
    }

    /**
     * Every change is written to the database at once, so there is nothing left to write.
     */
    @Override
    @Deprecated
    public void flush() throws IOException {
    }

    @Override
    protected void doUpdate(Record record) throws IOException, ConstraintViolationException {
        try {
            getDatabase().update(getTableName(), toContentValues(record), FIELD_ID + "=?",
                    new String[] { String.valueOf(record.getKey()) });
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.toString(), getKeyIndex());
        } catch (SQLiteException e) {
            throw new IOException("Cannot update table " + getTableName() + ": " + e);
        }
    }

    @Override
    protected void doDelete(Object key) throws IOException {
        try {
            getDatabase().delete(getTableName(), FIELD_ID + "=?", new String[] { String.valueOf(key) });
        } catch (SQLiteException e) {
            throw new IOException("Cannot delete from table " + getTableName() + ": " + e);
        }
    }

    /**
     * Removes every row of the table.
     */
    public void deleteAll() throws IOException {
        try {
            getDatabase().delete(getTableName(), null, null);
        } catch (SQLiteException e) {
            throw new IOException("Cannot clear table " + getTableName() + ": " + e);
        }
    }

    /**
     * Outside a transaction every statement is committed when it runs; inside one, endTransaction
     * commits.
     */
    @Override
    public void commit() throws IOException {
        getDatabase();
    }

    @Override
    public synchronized void reopen() throws IOException {
        db = null;
        getDatabase();
    }

    @Override
    protected void beginTransaction() throws IOException {
        getDatabase().beginTransaction();
    }

    @Override
    public void endTransaction() throws IOException {
        SQLiteDatabase database = getDatabase();
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        AppLogger.trace(TAG_LOG, "Transaction ended on " + getTableName());
    }

    private ContentValues toContentValues(Record r) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < getFieldCount(); i++) {
            if (r.isUndefined(i)) {
                continue;
            }
            if (isIntegerType(getFieldType(i))) {
                values.put(getFieldName(i), r.getLongValue(i));
            } else {
                values.put(getFieldName(i), r.getStringValue(i));
            }
        }
        return values;
    }
}
