package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table of records kept by the platform storage. Columns have a name and a type (0 text,
 * 1 integer, 2 text compared without case); one column is the key, assigned by the storage on
 * insert when the table is auto increment. Records are read through {@link RecordCursor}s chosen
 * by {@link RecordFilter}s, and every change is told to the registered {@link TableObserver}s.
 *
 * The storage itself (the platform database) is reached through the abstract methods at the end;
 * the many other names are the ones the callers use for the same operations.
 */
public abstract class Table {

    private static final String TAG_LOG = "Table";

    /** Operation types of a {@link TupleOperation}. */
    public static final int OPERATION_INSERT = 0;
    public static final int OPERATION_UPDATE = 1;
    public static final int OPERATION_DELETE = 2;

    protected final String name;
    protected ColumnSet columns;
    protected final int[] indexFlags;

    private final List<TableObserver> observers = new CopyOnWriteArrayList<TableObserver>();

    /**
     * One change of a batch: type 0 inserts the record, 1 updates it, 2 deletes the row with the
     * key.
     */
    public class TupleOperation {
        private final int type;
        private final StorageRecord record;
        private final Object key;

        public TupleOperation(int type, StorageRecord record) {
            this.type = type;
            this.record = record;
            this.key = record != null ? record.getKey() : null;
        }

        public TupleOperation(int type, Object key) {
            this.type = type;
            this.record = null;
            this.key = key;
        }

        public int getType() {
            return type;
        }

        public StorageRecord getRecord() {
            return record;
        }

        public StorageRecord getItem() {
            return record;
        }

        /**
         * The key of the row; for an insert it is known only once the operation has been applied.
         */
        public Object getKey() {
            return record != null ? record.getKey() : key;
        }
    }

    /**
     * The same as a {@link TupleOperation}, under the name some callers use.
     */
    public class BulkOperation extends TupleOperation {
        public BulkOperation(int type, StorageRecord record) {
            super(type, record);
        }

        public BulkOperation(int type, Object key) {
            super(type, key);
        }
    }

    /**
     * A batch stopped at one of its operations: the ones before it were applied.
     */
    public class BulkOperationException extends Exception {
        private final int numSuccess;
        private final Exception rootException;

        public BulkOperationException(String msg, int numSuccess, Exception rootException) {
            super(msg, rootException);
            this.numSuccess = numSuccess;
            this.rootException = rootException;
        }

        public int getNumSuccess() {
            return numSuccess;
        }

        public Exception getRootException() {
            return rootException;
        }
    }

    /**
     * A write broke a constraint of the table, such as a unique column or the key.
     */
    public class ConstraintViolationException extends Exception {
        private final int fieldIdx;

        public ConstraintViolationException(String msg, int fieldIdx) {
            super(msg);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() {
            return fieldIdx;
        }
    }

    protected Table(String name, String[] columnNames, int[] columnTypes, int[] indexFlags,
                    int keyIndex, boolean autoIncrement) {
        this.name = name;
        this.columns = new ColumnSet(columnNames, columnTypes, keyIndex, autoIncrement);
        this.indexFlags = indexFlags;
    }

    // ---------------------------------------------------------------- schema

    public String getName() {
        return name;
    }

    public String getTableName() {
        return name;
    }

    /**
     * Tables are told apart by their name.
     */
    public String getId() {
        return name;
    }

    public ColumnSet getColumns() {
        return columns;
    }

    public ColumnSet getColumnSet() {
        return columns;
    }

    public ColumnSet getPrimaryKeyPolicy() {
        return columns;
    }

    public int getColumnIndex(String columnName) {
        return columns.getColumnIndex(columnName);
    }

    public int columnIndex(String columnName) {
        return getColumnIndex(columnName);
    }

    public boolean hasColumn(String columnName) {
        return getColumnIndex(columnName) >= 0;
    }

    public String getColumnName(int index) {
        return columns.getColumnName(index);
    }

    public int getColumnType(int index) {
        return columns.getColumnType(index);
    }

    public int getColumnCount() {
        return columns.getColumnCount();
    }

    /**
     * The number of columns.
     */
    public int getCount() {
        return getColumnCount();
    }

    public int getPrimaryKeyIndex() {
        return columns.getKeyIndex();
    }

    /**
     * Flags per column, bit 1 marking an indexed column; null when the table has none.
     */
    public int[] getIndexFlags() {
        return indexFlags;
    }

    /**
     * The tables of this storage declare no unique columns besides their key.
     */
    public int[] getUniqueFlags() {
        return null;
    }

    // ---------------------------------------------------------------- observers

    public void addObserver(TableObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addListener(TableObserver observer) {
        addObserver(observer);
    }

    public void registerListener(TableObserver observer) {
        addObserver(observer);
    }

    public void removeObserver(TableObserver observer) {
        observers.remove(observer);
    }

    public void removeListener(TableObserver observer) {
        removeObserver(observer);
    }

    /**
     * An observer that fails is logged and the others are still told.
     */
    protected void notifyInserted(StorageRecord record) {
        for (TableObserver o : observers) {
            try {
                o.onInserted(record);
            } catch (Throwable t) {
                AppLogger.error(TAG_LOG, "Failed to notify observer", t);
            }
        }
    }

    protected void notifyUpdated(StorageRecord record) {
        for (TableObserver o : observers) {
            try {
                o.onUpdated(record);
            } catch (Throwable t) {
                AppLogger.error(TAG_LOG, "Failed to notify observer", t);
            }
        }
    }

    protected void notifyDeleted(Object key) {
        for (TableObserver o : observers) {
            try {
                o.onDeleted(key);
            } catch (Throwable t) {
                AppLogger.error(TAG_LOG, "Failed to notify observer", t);
            }
        }
    }

    protected void notifyReset() {
        for (TableObserver o : observers) {
            try {
                o.onReset();
            } catch (Throwable t) {
                AppLogger.error(TAG_LOG, "Failed to notify observer", t);
            }
        }
    }

    protected void notifyBulk(List<TupleOperation> operations) {
        if (operations.isEmpty()) {
            return;
        }
        for (TableObserver o : observers) {
            try {
                o.dispatchBulk(operations);
            } catch (Throwable t) {
                AppLogger.error(TAG_LOG, "Failed to notify observer", t);
            }
        }
    }

    // ---------------------------------------------------------------- records

    /**
     * A new record with no column set; the key is assigned on insert.
     */
    public StorageRecord newRecord() {
        return new TableRecord(this, columns);
    }

    /**
     * A new record for the row with the given key: only the columns set on it are written by an
     * update.
     */
    public StorageRecord newRecord(Object key) {
        StorageRecord record = newRecord();
        if (key != null) {
            record.setKey(key);
        }
        return record;
    }

    public StorageRecord createRecord() {
        return newRecord();
    }

    public StorageRecord createRecord(Object key) {
        return newRecord(key);
    }

    public StorageRecord createNewRow() {
        return newRecord();
    }

    public StorageRecord createNewRow(Object key) {
        return newRecord(key);
    }

    public StorageRecord newRow() {
        return newRecord();
    }

    public StorageRecord newTuple() {
        return newRecord();
    }

    public StorageRecord createNewRecord() {
        return newRecord();
    }

    public StorageRecord rowForId(Object key) {
        return newRecord(key);
    }

    // ---------------------------------------------------------------- filters

    public RecordFilter createFilter() {
        return new RecordFilter();
    }

    public RecordFilter newFilter() {
        return createFilter();
    }

    public RecordFilter createQueryFilter() {
        return createFilter();
    }

    /**
     * A filter that selects the row with the given key.
     */
    public RecordFilter createFilter(Object key) {
        RecordFilter filter = new RecordFilter();
        filter.addCondition(getPrimaryKeyIndex(), true, RecordFilter.EQUAL, key);
        return filter;
    }

    public RecordFilter createKeyFilter(Object key) {
        return createFilter(key);
    }

    public RecordFilter createIdFilter(Object key) {
        return createFilter(key);
    }

    public RecordFilter filterById(Object key) {
        return createFilter(key);
    }

    public RecordFilter getKeyFilter(Object key) {
        return createFilter(key);
    }

    public RecordFilter findIndex(Object key) {
        return createFilter(key);
    }

    // ---------------------------------------------------------------- reading

    public RecordCursor query() throws IOException {
        return query(null);
    }

    /**
     * The records the filter selects, all of them for a null filter, in key order.
     */
    public RecordCursor query(RecordFilter filter) throws IOException {
        return query(filter, -1, true, false);
    }

    /**
     * @param orderBy index of the column to sort by, -1 for key order
     * @param distinct whether equal rows are returned once
     */
    public abstract RecordCursor query(RecordFilter filter, int orderBy, boolean ascending, boolean distinct)
            throws IOException;

    public RecordCursor find(RecordFilter filter, boolean distinct) throws IOException {
        return query(filter, -1, true, distinct);
    }

    public RecordCursor queryFiltered(RecordFilter filter, boolean distinct) throws IOException {
        return find(filter, distinct);
    }

    public RecordCursor querySorted(RecordFilter filter, int orderBy, boolean ascending) throws IOException {
        return query(filter, orderBy, ascending, false);
    }

    public RecordCursor getCursor() throws IOException {
        return query();
    }

    public RecordCursor getCursor(RecordFilter filter) throws IOException {
        return query(filter);
    }

    public RecordCursor queryAll() throws IOException {
        return query();
    }

    public RecordCursor selectAll() throws IOException {
        return query();
    }

    public RecordCursor getAll() throws IOException {
        return query();
    }

    /**
     * A free query on this table or on several joined tables.
     *
     * @param columns the columns to return, all for null
     * @param aliases column name to the expression returned in its place
     * @param selection the where clause, with ? for the selection arguments
     * @param tables the tables to read, this one for null
     * @param limit the most rows returned, as SQL text
     */
    public abstract RecordCursor select(String[] columns, Map<String, String> aliases, String selection,
                                        String[] selectionArgs, String tables, String groupBy, String having,
                                        String orderBy, String limit, boolean distinct) throws IOException;

    public RecordCursor queryColumns(String[] columns, Map<String, String> aliases, String selection,
                                     String[] selectionArgs, String tables, String groupBy, String having,
                                     String orderBy, String limit, boolean distinct) throws IOException {
        return select(columns, aliases, selection, selectionArgs, tables, groupBy, having, orderBy, limit, distinct);
    }

    public RecordCursor query(String[] columns, Map<String, String> aliases, String selection,
                              String[] selectionArgs, String tables, String groupBy, String having,
                              String orderBy, String limit, boolean distinct) throws IOException {
        return select(columns, aliases, selection, selectionArgs, tables, groupBy, having, orderBy, limit, distinct);
    }

    /**
     * The record with the given key, or null when there is none. A storage failure is thrown as
     * an UncheckedIOException.
     */
    public StorageRecord getRecord(Object key) {
        if (key == null) {
            return null;
        }
        RecordCursor cursor;
        try {
            cursor = query(createFilter(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            return cursor.hasMoreElements() ? cursor.nextElement() : null;
        } finally {
            cursor.close();
        }
    }

    public StorageRecord getRecordById(Object key) {
        return getRecord(key);
    }

    public StorageRecord findRecordById(Object key) {
        return getRecord(key);
    }

    public StorageRecord findRecord(Object key) {
        return getRecord(key);
    }

    public StorageRecord findById(Object key) {
        return getRecord(key);
    }

    public StorageRecord get(Object key) {
        return getRecord(key);
    }

    public StorageRecord loadRecord(Object key) {
        return getRecord(key);
    }

    public StorageRecord getRecordByKey(Object key) {
        return getRecord(key);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Stores a new row; an auto increment key is set on the record.
     */
    public void insert(StorageRecord record) throws IOException, ConstraintViolationException {
        doInsert(record);
        notifyInserted(record);
    }

    public void insertRecord(StorageRecord record) throws IOException {
        try {
            insert(record);
        } catch (ConstraintViolationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the columns set on the record to the row with its key.
     */
    public void update(StorageRecord record) throws IOException, ConstraintViolationException {
        update(record, true);
    }

    /**
     * @param notify whether the observers are told of the change
     */
    public void update(StorageRecord record, boolean notify) throws IOException, ConstraintViolationException {
        doUpdate(record);
        if (notify) {
            notifyUpdated(record);
        }
    }

    public void updateRecord(StorageRecord record) throws IOException {
        updateRecord(record, true);
    }

    public void updateRecord(StorageRecord record, boolean notify) throws IOException {
        try {
            update(record, notify);
        } catch (ConstraintViolationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void saveRecord(StorageRecord record, boolean notify) throws IOException {
        updateRecord(record, notify);
    }

    public void save(StorageRecord record, boolean notify) throws IOException {
        updateRecord(record, notify);
    }

    public void delete(Object key) throws IOException {
        doDelete(createFilter(key));
        notifyDeleted(key);
    }

    public void deleteRecordByKey(Object key) throws IOException {
        delete(key);
    }

    /**
     * Deletes the rows the filter selects and tells the observers their keys.
     *
     * @return how many rows were deleted
     */
    public int delete(RecordFilter filter) throws IOException {
        List<TupleOperation> operations = createDeleteOperations(filter);
        int count = doDelete(filter);
        notifyBulk(operations);
        return count;
    }

    public int deleteByFilter(RecordFilter filter) throws IOException {
        return delete(filter);
    }

    public int deleteRecords(RecordFilter filter) throws IOException {
        return delete(filter);
    }

    public int deleteMatching(RecordFilter filter) throws IOException {
        return delete(filter);
    }

    /**
     * Clears the rows the filter selects, as {@link #delete(RecordFilter)}.
     */
    public int update(RecordFilter filter) throws IOException {
        return delete(filter);
    }

    /**
     * One delete operation for each row the filter selects.
     */
    public Vector<TupleOperation> createDeleteOperations(RecordFilter filter) throws IOException {
        Vector<TupleOperation> operations = new Vector<TupleOperation>();
        RecordFilter keys = filter != null ? filter.copy() : new RecordFilter();
        keys.setProjection(new String[] { getColumnName(getPrimaryKeyIndex()) });
        RecordCursor cursor = query(keys);
        try {
            while (cursor.hasMoreElements()) {
                operations.add(new TupleOperation(OPERATION_DELETE, cursor.nextElement().getKey()));
            }
        } finally {
            cursor.close();
        }
        return operations;
    }

    /**
     * Deletes every row; the observers are told that the table was reset.
     */
    public void reset() throws IOException {
        doDelete(null);
        notifyReset();
    }

    public void clear() throws IOException {
        reset();
    }

    public void clearAll() throws IOException {
        reset();
    }

    // ---------------------------------------------------------------- batches

    /**
     * Applies the operations in one transaction, in their order. When one fails the batch stops
     * there: the operations before it stay applied and the exception tells how many they are. The
     * observers are told of the applied operations in one call.
     */
    public void bulkOperations(List<? extends TupleOperation> operations) throws BulkOperationException {
        List<TupleOperation> applied = new ArrayList<TupleOperation>(operations.size());
        int i = 0;
        try {
            beginTransaction();
            try {
                for (; i < operations.size(); i++) {
                    TupleOperation operation = operations.get(i);
                    switch (operation.getType()) {
                        case OPERATION_INSERT:
                            doInsert(operation.getRecord());
                            break;
                        case OPERATION_UPDATE:
                            doUpdate(operation.getRecord());
                            break;
                        case OPERATION_DELETE:
                            doDelete(createFilter(operation.getKey()));
                            break;
                        default:
                            // unknown operations are skipped
                            break;
                    }
                    applied.add(operation);
                }
            } finally {
                endTransaction();
            }
        } catch (Exception e) {
            throw new BulkOperationException(e.toString(), i, e);
        } finally {
            notifyBulk(applied);
        }
    }

    public void bulkOperation(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    public void applyOperations(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    public void applyBulk(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    public void bulkInsert(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    public void performBulkOperations(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    public void updateBatch(List<? extends TupleOperation> operations) throws BulkOperationException {
        bulkOperations(operations);
    }

    /**
     * Empties the table and applies the operations, so the table holds only their rows.
     */
    public void replaceAll(List<? extends TupleOperation> operations) throws IOException, BulkOperationException {
        reset();
        bulkOperations(operations);
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Transactions nest. Ending the outermost one stores what was done in it.
     */
    public abstract void beginTransaction() throws IOException;

    public abstract void setTransactionSuccessful() throws IOException;

    public abstract void endTransaction() throws IOException;

    /**
     * Marks the open transaction as done; the changes are stored when it ends. Without an open
     * transaction every change is stored at once and there is nothing to do.
     */
    public void commit() throws IOException {
        setTransactionSuccessful();
    }

    public void save() throws IOException {
        commit();
    }

    /**
     * Schema changes (new columns) run inside the open transaction, or in one of their own.
     */
    public abstract void beginSchemaChange() throws IOException;

    public void commitSchemaChange() throws IOException {
        setTransactionSuccessful();
    }

    public abstract void endSchemaChange() throws IOException;

    // ---------------------------------------------------------------- storage

    /**
     * Makes the table ready for use, creating it in the storage the first time.
     */
    public abstract void open() throws IOException;

    public void beginUpdate() throws IOException {
        open();
    }

    /**
     * The storage is shared by all tables and stays available; nothing to release here.
     */
    public void close() throws IOException {
    }

    public void createTables() throws IOException {
        open();
    }

    /**
     * Whether the table exists in the storage.
     */
    public abstract boolean exists() throws IOException;

    public abstract void execSQL(String sql) throws IOException;

    public void execSql(String sql) throws IOException {
        execSQL(sql);
    }

    public void executeSql(String sql) throws IOException {
        execSQL(sql);
    }

    /**
     * Adds a column to the table in the storage; type is one of "long", "integer", "string" and
     * "text", and existing rows get the default value.
     */
    public abstract void addColumn(String columnName, String type, String defaultValue) throws IOException;

    public void addColumn(String columnName, String type) throws IOException {
        addColumn(columnName, type, null);
    }

    /**
     * Stores a new row; sets the assigned key on the record.
     */
    protected abstract void doInsert(StorageRecord record) throws IOException, ConstraintViolationException;

    protected abstract void doUpdate(StorageRecord record) throws IOException, ConstraintViolationException;

    /**
     * Deletes the rows the filter selects, every row for a null filter.
     */
    protected abstract int doDelete(RecordFilter filter) throws IOException;

    @Override
    public String toString() {
        return name;
    }
}
