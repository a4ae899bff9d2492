/*
 * Maps a storage table onto one table of the SQLite database that DatabaseHelper hands out for
 * dbName. Every query and write reaches the database through getDatabase, which opens lazily. The
 * first open in the process for a database and table pair runs the legacy migration and then
 * creates the flagged indexes. Records become ContentValues through toValues and putValue, and
 * SQLException is rethrown as IOException, or as ConstraintViolationException for constraint
 * failures on insert and update. Transactions are tracked in one stack per thread that all tables
 * of that thread share, so each beginTransaction or beginSchemaChange must be paired with an end
 * call on the same thread.
 */
package com.gallavio.platform.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.ColumnSet;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.TableRecord;
import com.gallavio.dal.DatabaseHelper;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.platform.storage.AndroidTable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A table of the platform SQLite database that {@link DatabaseHelper} keeps under the
 * environment's database name. The table is created on its first open, from a legacy database
 * file of its own name when one is left over.
 */
public class SQLiteTable extends MetadataTable implements SqlTable, AndroidTable {

    /** Tables already created in this process, as database name and table name. */
    private static final Set<String> createdTables = ConcurrentHashMap.newKeySet();

    /**
     * The transactions the tables opened on the current thread, innermost first. A nested
     * transaction begun after its outer one was marked done is only counted, since SQLite would
     * refuse it.
     */
    private static final ThreadLocal<Deque<Transaction>> transactions = new ThreadLocal<Deque<Transaction>>() {
        // Each thread gets its own empty stack, so ending a transaction on one thread never pops
        // an entry pushed on another.
        @Override
        protected Deque<Transaction> initialValue() {
            return new ArrayDeque<Transaction>();
        }
    };

    /**
     * An entry of the per-thread stack; real is true when SQLiteDatabase.beginTransaction was
     * called for it, and marked is true once setTransactionSuccessful was passed to the database.
     */
    private static class Transaction {
        final boolean real;
        boolean marked;

        Transaction(boolean real) {
            this.real = real;
        }
    }

    private final Context context;
    private final String dbName;
    /**
     * Volatile and assigned only after migration and index creation succeed, so a thread that
     * reads it as non-null gets a database whose table is ready.
     */
    private volatile SQLiteDatabase db;

    public SQLiteTable(Context context, String dbName, String name, String[] columnNames, int[] columnTypes,
                       int keyIndex) {
        this(context, dbName, name, columnNames, columnTypes, null, keyIndex, false);
    }

    public SQLiteTable(Context context, String dbName, String name, String[] columnNames, int[] columnTypes,
                       int keyIndex, boolean autoIncrement) {
        this(context, dbName, name, columnNames, columnTypes, null, keyIndex, autoIncrement);
    }

    /**
     * indexFlags may be null, in which case no index is created; a negative keyIndex stands for a
     * table without primary key, as doInsert and query test.
     */
    public SQLiteTable(Context context, String dbName, String name, String[] columnNames, int[] columnTypes,
                       int[] indexFlags, int keyIndex, boolean autoIncrement) {
        super(name, columnNames, columnTypes, indexFlags, keyIndex, autoIncrement);
        this.context = context;
        this.dbName = dbName;
    }

    @Override
    public ColumnSet getSchema() {
        return getColumns();
    }

    @Override
    public void open() throws IOException {
        // Fast path once open; a failed open leaves db null, so the next call retries.
        if (db != null) {
            return;
        }
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context, dbName);
            SQLiteDatabase database = helper.getWritableDatabase();
            // Holding the set's lock makes a second thread wait until the first has finished
            // migration and indexes, instead of using a half-made table; its add then returns
            // false.
            synchronized (createdTables) {
                // The key joins the database and table names with a slash, so equal table names in
                // different databases are created separately.
                if (createdTables.add(dbName + "/" + name)) {
                    boolean created = false;
                    try {
                        helper.migrateLegacyDb(database, name, this);
                        createIndexes(database);
                        created = true;
                    } finally {
                        // Removing the key after any failure lets a later open run the migration
                        // again.
                        if (!created) {
                            createdTables.remove(dbName + "/" + name);
                        }
                    }
                }
            }
            db = database;
        } catch (SQLException e) {
            // SQLException is unchecked; callers of this table only see IOException.
            throw new IOException("Cannot open table " + name, e);
        }
    }

    private void createIndexes(SQLiteDatabase database) {
        if (indexFlags == null) {
            return;
        }
        // Bit 1 of a column's flag asks for an index; flags past the column count are ignored.
        for (int i = 0; i < indexFlags.length && i < getColumnCount(); i++) {
            if ((indexFlags[i] & 1) != 0) {
                String column = getColumnName(i);
                // For flags {0, 1} on columns (id, date) of table items this runs CREATE INDEX IF
                // NOT EXISTS items_date_index ON items(date); IF NOT EXISTS makes a repeated run
                // harmless.
                database.execSQL("CREATE INDEX IF NOT EXISTS " + name + "_" + column + "_index ON "
                        + name + "(" + column + ");");
            }
        }
    }

    private SQLiteDatabase getDatabase() throws IOException {
        open();
        return db;
    }

    @Override
    public boolean exists() throws IOException {
        // Uses the readable database directly rather than getDatabase, so checking never creates
        // or migrates the table.
        SQLiteDatabase database = DatabaseHelper.getInstance(context, dbName).getReadableDatabase();
        try {
            return DatabaseUtils.longForQuery(database,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] { name }) > 0;
        } catch (SQLException e) {
            throw new IOException("Cannot read the schema of " + name, e);
        }
    }

    // ---------------------------------------------------------------- queries

    @Override
    public CursorUtils query(RecordFilter filter, int orderBy, boolean ascending, boolean distinct) throws IOException {
        List<String> args = new ArrayList<String>();
        String where = null;
        String[] projection = null;
        Map<String, String> aliases = null;
        String groupBy = null;
        Map<String, String> aggregates = null;
        if (filter != null) {
            where = filter.buildWhere(getColumns(), args);
            projection = filter.getProjection();
            aliases = filter.getAliases();
            groupBy = filter.getGroupBy();
            aggregates = filter.getAggregates();
        }
        // With no projection every table column is read, in schema order.
        String[] names = projection != null ? projection : getColumns().getColumnNames();
        List<String> selected = new ArrayList<String>(Arrays.asList(names));
        List<String> expressions = new ArrayList<String>();
        // The alias replaces the selected expression while selected keeps the plain name, so the
        // result schema still finds the column's type.
        for (String column : names) {
            String alias = aliases != null ? aliases.get(column) : null;
            expressions.add(alias != null ? alias : column);
        }
        if (aggregates != null) {
            // Each aggregate is selected as "expression AS name", e.g. COUNT(*) AS total, and its
            // name is added to the result columns.
            for (Map.Entry<String, String> aggregate : aggregates.entrySet()) {
                selected.add(aggregate.getKey());
                expressions.add(aggregate.getValue() + " AS " + aggregate.getKey());
            }
        }
        // A negative orderBy falls back to the primary key; a table without key then has no ORDER
        // BY.
        int orderColumn = orderBy >= 0 ? orderBy : getPrimaryKeyIndex();
        String order = orderColumn >= 0 ? getColumnName(orderColumn) + (ascending ? " ASC" : " DESC") : null;
        try {
            Cursor cursor = getDatabase().query(distinct, name, expressions.toArray(new String[0]), where,
                    args.toArray(new String[0]), groupBy, null, order, null);
            // The full schema is reused only when nothing was projected and no aggregate was
            // added; otherwise the schema is narrowed to the selected names.
            ColumnSet resultColumns = projection == null && selected.size() == getColumnCount()
                    ? getColumns() : getColumns().select(selected.toArray(new String[0]));
            return new CursorUtils(cursor, resultColumns, this);
        } catch (SQLException e) {
            throw new IOException("Query failed on " + name, e);
        }
    }

    @Override
    public CursorUtils select(String[] columns, Map<String, String> aliases, String selection, String[] selectionArgs,
                              String tables, String groupBy, String having, String orderBy, String limit,
                              boolean distinct) throws IOException {
        String[] expressions = null;
        if (columns != null) {
            expressions = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String alias = aliases != null ? aliases.get(columns[i]) : null;
                expressions[i] = alias != null ? alias : columns[i];
            }
        } else {
            // all the columns of this table, also where it is read joined with others (whose _id would stand for its own)
            expressions = new String[] {name + ".*"};
        }
        try {
            // Null tables reads this table alone; a join list is passed through as the FROM clause
            // unchanged.
            Cursor cursor = getDatabase().query(distinct, tables != null ? tables : name, expressions, selection,
                    selectionArgs, groupBy, having, orderBy, limit);
            // The records get the columns the query returned, typed as this table types them.
            ColumnSet resultColumns = getColumns().select(cursor.getColumnNames());
            return new CursorUtils(cursor, resultColumns, this);
        } catch (SQLException e) {
            throw new IOException("Query failed on " + name, e);
        }
    }

    @Override
    public CursorUtils query(String[] columns, Map<String, String> aliases, String selection, String[] selectionArgs,
                             String tables, String groupBy, String having, String orderBy, String limit,
                             boolean distinct) throws IOException {
        // Both names run the same SQL; this one fulfils SqlTable, whose query returns a Cursor.
        return select(columns, aliases, selection, selectionArgs, tables, groupBy, having, orderBy, limit, distinct);
    }

    @Override
    public int countRecords(String where) throws IOException {
        try {
            // A null where counts all rows; the long count is narrowed to int.
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), name, where);
        } catch (SQLException e) {
            throw new IOException("Count failed on " + name, e);
        }
    }

    // ---------------------------------------------------------------- writes

    /**
     * The values of the columns set on the record, by the name of the table column.
     */
    private ContentValues toValues(StorageRecord record, boolean withKey) {
        ContentValues values = new ContentValues();
        ColumnSet recordColumns = record.getDescriptor();
        // Walks the record's own columns and matches them by name, so record columns unknown to
        // this table are dropped.
        for (int i = 0; i < recordColumns.getColumnCount(); i++) {
            String column = recordColumns.getColumnName(i);
            int tableIndex = getColumnIndex(column);
            if (tableIndex < 0) {
                continue;
            }
            // Unassigned columns of a TableRecord are left out, so an update does not overwrite
            // them with defaults.
            if (record instanceof TableRecord && !((TableRecord) record).isAssigned(i)) {
                continue;
            }
            Object value = record.getValue(i);
            // The key is left out when withKey is false or its value is null, which lets SQLite
            // assign it on insert and keeps an update from rewriting it.
            if (tableIndex == getPrimaryKeyIndex() && (!withKey || value == null)) {
                continue;
            }
            putValue(values, getColumnName(tableIndex), value);
        }
        return values;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0; any type not listed is stored as its toString text.
            values.put(column, ((Boolean) value) ? 1L : 0L);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }

    @Override
    protected void doInsert(StorageRecord record) throws IOException, ConstraintViolationException {
        ContentValues values = toValues(record, true);
        int keyIndex = getPrimaryKeyIndex();
        try {
            // The key column as nullColumnHack lets a record with no set values still insert a
            // row, with NULL in that column.
            long rowId = getDatabase().insertOrThrow(name, keyIndex >= 0 ? getColumnName(keyIndex) : null, values);
            // The row id is written back only when the record had no key, the key column has type
            // 1, as addColumn marks integer columns, and the record's own descriptor has a key.
            if (keyIndex >= 0 && record.getKey() == null && getColumnType(keyIndex) == 1
                    && record.getDescriptor().getKeyIndex() >= 0) {
                record.setKey(rowId);
            }
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage(), -1);
        } catch (SQLException e) {
            throw new IOException("Insert failed on " + name, e);
        }
    }

    @Override
    protected void doUpdate(StorageRecord record) throws IOException, ConstraintViolationException {
        Object key = record.getKey();
        // Rows are matched by key, so a keyless record has no row to update.
        if (key == null) {
            throw new IOException("Cannot update a record without key in " + name);
        }
        ContentValues values = toValues(record, false);
        // A record with nothing to write issues no statement.
        if (values.size() == 0) {
            return;
        }
        try {
            // The key is bound as its string form and compared with the key column.
            getDatabase().update(name, values, getColumnName(getPrimaryKeyIndex()) + " = ?",
                    new String[] { key.toString() });
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage(), -1);
        } catch (SQLException e) {
            throw new IOException("Update failed on " + name, e);
        }
    }

    @Override
    protected int doDelete(RecordFilter filter) throws IOException {
        List<String> args = new ArrayList<String>();
        String where = filter != null ? filter.buildWhere(getColumns(), args) : null;
        try {
            // "1" as where makes SQLite count the deleted rows also when all are deleted
            return getDatabase().delete(name, where != null ? where : "1", args.toArray(new String[0]));
        } catch (SQLException e) {
            throw new IOException("Delete failed on " + name, e);
        }
    }

    @Override
    public void execSQL(String sql) throws IOException {
        try {
            getDatabase().execSQL(sql);
        } catch (SQLException e) {
            throw new IOException("Cannot execute statement on " + name, e);
        }
    }

    /**
     * Existing rows get the default value. The column is added to the columns of this table when
     * they lack it.
     */
    @Override
    public void addColumn(String columnName, String type, String defaultValue) throws IOException {
        // Only long, integer and int, in any case, make an integer column; every other type name
        // makes a text column.
        boolean integer = "long".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)
                || "int".equalsIgnoreCase(type);
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(name).append(" ADD COLUMN ")
                .append(columnName).append(' ').append(integer ? "integer" : "text");
        if (defaultValue != null) {
            // An integer default is trimmed and parsed, so " 12" becomes 12 and a non-number
            // throws NumberFormatException before any SQL runs; a text default is quoted, e.g.
            // it's becomes 'it''s'.
            sql.append(" DEFAULT ").append(integer ? String.valueOf(Long.parseLong(defaultValue.trim()))
                    : DatabaseUtils.sqlEscapeString(defaultValue));
        }
        execSQL(sql.toString());
        // The in-memory schema grows only when the column is new to it, so a repeated call leaves
        // it unchanged.
        if (getColumnIndex(columnName) < 0) {
            String[] names = Arrays.copyOf(columns.getColumnNames(), getColumnCount() + 1);
            int[] types = new int[names.length];
            for (int i = 0; i < getColumnCount(); i++) {
                types[i] = getColumnType(i);
            }
            names[names.length - 1] = columnName;
            types[types.length - 1] = integer ? 1 : 0;
            columns = new ColumnSet(names, types, getPrimaryKeyIndex(), columns.isAutoIncrement());
        }
    }

    // ---------------------------------------------------------------- transactions

    @Override
    public void beginTransaction() throws IOException {
        Deque<Transaction> open = transactions.get();
        Transaction outer = open.peek();
        // After a real outer transaction was marked, or inside an entry that is only counted, the
        // nested begin pushes a counted entry and makes no database call; under an unmarked real
        // outer it opens a real nested transaction.
        if (outer != null && (outer.marked || !outer.real)) {
            open.push(new Transaction(false));
            return;
        }
        try {
            getDatabase().beginTransaction();
            open.push(new Transaction(true));
        } catch (SQLException e) {
            throw new IOException("Cannot begin a transaction on " + name, e);
        }
    }

    /**
     * Marks the innermost transaction of the thread as done, if it is not yet.
     */
    @Override
    public void setTransactionSuccessful() throws IOException {
        // Iteration runs innermost first; counted entries are skipped and the nearest real one is
        // marked, only once; with no real entry nothing happens.
        Iterator<Transaction> open = transactions.get().iterator();
        while (open.hasNext()) {
            Transaction transaction = open.next();
            if (transaction.real) {
                if (!transaction.marked) {
                    try {
                        getDatabase().setTransactionSuccessful();
                    } catch (SQLException e) {
                        throw new IOException("Cannot commit on " + name, e);
                    }
                    transaction.marked = true;
                }
                return;
            }
        }
    }

    /**
     * Ends the innermost transaction of the thread; what was done in it is stored.
     */
    @Override
    public void endTransaction() throws IOException {
        // poll removes the innermost entry; an empty stack or a counted entry ends without
        // touching the database.
        Transaction transaction = transactions.get().poll();
        if (transaction == null || !transaction.real) {
            return;
        }
        try {
            SQLiteDatabase database = getDatabase();
            // A real transaction that was never marked is marked here, so its work is committed
            // rather than rolled back.
            if (!transaction.marked) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        } catch (SQLException e) {
            throw new IOException("Cannot end the transaction on " + name, e);
        }
    }

    /**
     * Inside an open transaction the schema change is part of it; else it runs in its own.
     */
    @Override
    public void beginSchemaChange() throws IOException {
        // Inside a transaction only a counted entry is pushed, so endSchemaChange pops it without
        // ending the enclosing transaction.
        if (!transactions.get().isEmpty()) {
            transactions.get().push(new Transaction(false));
        } else {
            beginTransaction();
        }
    }

    @Override
    public void endSchemaChange() throws IOException {
        // Pops whichever entry beginSchemaChange pushed, counted or real.
        endTransaction();
    }
}
