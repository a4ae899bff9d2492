package com.gallavio.contacts.storage;

import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Vector;

/**
 * This class is an abstraction of a contacts table. It is possible to provide
 * different implementations for the table.
 *
 */
public abstract class ContactsTable {

    /**
     * Type code 1 is the only integer type; buildRecord and buildCreateTableSql map it to a long
     * value and an "integer" column.
     */
    public static boolean isIntegerType(int type) {
        return type == 1;
    }

    /**
     * Codes 0 and 2 are both text, 2 being stored with case-insensitive collation; any other code
     * is neither text nor integer.
     */
    public static boolean isTextType(int type) {
        return (type == 0
             || type == 2);
    }

    /** The set of TableObserver that get notified about table changes */
    private Vector<TableObserver> observers = new Vector<TableObserver>();

    /**
     * Forward a bulk operation exception
     */
    public class BulkOperationException extends Exception {

        /**
         * Stays -1 only if a subclass bypasses the constructor, since the constructor always
         * overwrites it.
         */
        private int numSuccess = -1;
        private Exception rootException;

        /**
         *
         * @param msg
         * @param rootException the root exception in the cause of the
         *        bulk operation exception
         */
        public BulkOperationException(String msg, int numSuccess,
            Exception rootException) {
            super(msg);
            this.numSuccess = numSuccess;
            this.rootException = rootException;
        }

        /**
         * @return how many operations succeeded from the beginning
         */
        public int getNumSuccess() { return numSuccess; }

        /**
         * The exception that stopped the batch, so callers can inspect its type rather than only
         * the message.
         */
        public Exception getRootException() { return rootException; }
    }

    public class ConstraintViolationException extends Exception {
        /**
         * Index into the table schema of the field whose constraint was violated.
         */
        private int fieldIdx;

        public ConstraintViolationException(String msg, int fieldIdx) {
            super(msg);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() { return fieldIdx; }
    }

    public class Operation {
        private int type;
        private Record record;
        /**
         * Never assigned in the shown code, so getKey returns null unless set elsewhere; delete
         * operations in applyBatch pass this key.
         */
        private Object key;

        public Operation(int type, Record r) {
            this.type = type;
            this.record = r;
        }

        public Object getKey() { return this.key; }
        public Record getRecord() { return this.record; }
        public int getType() { return this.type; }
    }

    /**
     * Without flags no field is marked unique, so buildCreateTableSql emits no UNIQUE clause.
     */
    public ContactsTable(String tableName, String fieldNames[],
        int fieldsType[], int keyIndex, boolean autoIncrement) {
        this(tableName, fieldNames, fieldsType, null,
            keyIndex, autoIncrement);
    }

    public ContactsTable(String tableName, String fieldNames[],
            int fieldsType[], int[] fieldsFlags,
            int keyIndex, boolean autoIncrement) {
        this.schema = new TableSchema(tableName,
            fieldNames, fieldsType, fieldsFlags, keyIndex, autoIncrement);
    }

    public Record newRecord(Object key) {
        Record r = new Record(getSchema());
        // A null key leaves the key field unset, as needed for autoincrement keys assigned on
        // insert.
        if (key != null) r.setValue(getKeyIndex(), key);
        return r;
    }

    protected TableSchema schema;

    public int getFieldType(int fIdx) { return schema.getFieldType(fIdx); }
    public int getFieldCount() { return schema.getFieldCount(); }
    public int[] getFieldFlags() { return schema.getFieldFlags(); }
    public int getKeyIndex() { return schema.getKeyIndex(); }
    public String getTableName() { return schema.getTableName(); }
    public TableSchema getSchema() { return schema; }

    /**
     * Gets an iterator that traverses the whole table
     *
     * @return the row iterator
     * @throws IOException
     */
    public RowEnumerator openCursor() throws IOException {
        // A null spec with sort field -1 is taken to mean all rows in no particular order.
        return query(null, -1, false);
    }

    /**
     * Notify the table observers that this table has changed
     */
    public void notifyChanged() throws IOException {
        // Opens a transaction without closing it here; the caller must call endTransaction
        // afterwards.
        beginTransaction();
        try {
            // One failing observer stops the remaining ones from being notified, and the failure
            // is only logged, never rethrown.
            for (TableObserver o : observers) {
                o.onTableChanged();
            }
        } catch (Throwable t) {
            AppLogger.error("ContactsTable", "Failed to notify observers", t);
        }
   }

    public abstract RowEnumerator queryRange(QuerySpec spec, int sortFld, boolean desc,
        int limit, boolean inverse) throws IOException;

    public abstract void rewind() throws IOException;

    protected abstract void doInsert(Record r)
        throws IOException, ConstraintViolationException;
    /**
     * The record is stored before observers are told, so a constraint or IO failure means no
     * notification at all.
     */
    public void insertRecord(Record r, boolean notify)
        throws IOException, ConstraintViolationException {
        doInsert(r);
        if (notify) {
            try {
                for (TableObserver o : observers) {
                    o.onRecordInserted(r);
                }
            } catch (Throwable t) {
                AppLogger.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Write the table on permanent storage
     *
     * @deprecated
     * @throws IOException
     */
    @Deprecated
    public abstract void flush() throws IOException;

    protected abstract void doUpdate(Record record)
        throws IOException, ConstraintViolationException ;
    public void updateRecord(Record record, boolean notify)
            throws IOException, ConstraintViolationException {
        doUpdate(record);
        if (notify) {
            try {
                for (TableObserver o : observers) {
                    o.onRecordUpdated(record);
                }
            } catch (Throwable t) {
                AppLogger.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    protected abstract void doDelete(Object key) throws IOException ;
    public void deleteRecord(Object key, boolean notify) throws IOException {
        doDelete(key);
        if (notify) {
            try {
                for (TableObserver o : observers) {
                    o.onRecordDeleted(key);
                }
            } catch (Throwable t) {
                AppLogger.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Commit any changes to permanent memory.
     *
     * @throws IOException
     */
    public abstract void commit() throws IOException ;

    public String getFieldName(int fIdx) { return schema.getFieldName(fIdx); }

    public int getFieldIndex(String fieldName) { return schema.getFieldIndex(fieldName); }

    public abstract void reopen() throws IOException;

    protected  abstract void beginTransaction() throws IOException;
    public abstract void endTransaction() throws IOException;

    /**
     * Applies a list of operation in batch. If one operation fails
     * an exception is thrown. The contract in this case is that
     * the exception contains the number operations applied up to now.
     * If you start from this number, you'll avoid the application of
     * the same operation twice.
     *
     * @param operations
     * @throws BulkOperationException
     */
    public void applyBatch(Vector<Operation> operations)
        throws BulkOperationException {
        // Declared outside the try so the catch and finally blocks see how many operations
        // completed before a failure.
        int i = 0;
        try {
            // The cursor position is reset before changes so that open enumerations are not left
            // on stale rows.
            rewind();

            // The per-record calls pass notify=false; observers get one onBatchApplied call in
            // finally instead of one call per record.
            for (i=0;i<operations.size();i++) {

                Operation operation = operations.elementAt(i);

                // Operation types: 0 = insert, 1 = update, 2 = delete
                if (operation.getType() == 0) {
                    insertRecord(operation.getRecord(), false);
                } else if (operation.getType() == 1) {
                    updateRecord(operation.getRecord(), false);
                } else if (operation.getType() == 2) {
                    // Unknown operation types are skipped silently and still count as applied in
                    // i.
                    deleteRecord(operation.getKey(), false);
                }
            }
        } catch (Exception ex) {
            // i equals the index of the failed operation, so the caller can resume from i without
            // repeating the ones before it.
            throw new BulkOperationException(ex.toString(), i, ex);
        } finally {
            // Runs on success and failure alike, so operations before a failure are committed;
            // errors from ending or committing are swallowed.
            try {
                this.endTransaction();
                this.commit();
            } catch (Throwable ex) {
                // Ignore exception
            }
            try {
                for (TableObserver o : observers) {
                    // subList(0, i) holds exactly the applied operations: all of them on success,
                    // those before the failing one on error.
                    o.onBatchApplied(operations.subList(0, i));
                }
            } catch (Throwable t) {
                AppLogger.error("ContactsTable", "Failed to notify observers", t);
            }
        }
    }

    /**
     * Executes the query in <code>spec</code> and returns a list of records.
     *
     * @throws IOException
     * @see #queryRange(QuerySpec, int, boolean, int, boolean)
     */
    public RowEnumerator query(QuerySpec spec, int orderByIndex, boolean ascending)
        throws IOException {
            // The ascending flag is negated into queryRange's desc parameter, and -1 means
            // no limit.
            return queryRange(spec, orderByIndex, !ascending, -1, false);
    }

}
