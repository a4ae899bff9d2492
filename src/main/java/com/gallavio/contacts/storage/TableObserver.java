package com.gallavio.contacts.storage;

import java.util.List;

/**
 * Told of the changes of a ContactsTable. A batch of changes comes in one onBatchApplied call
 * instead of one call per record.
 */
public interface TableObserver {

    void onTableChanged();

    void onRecordInserted(Record record);

    void onRecordUpdated(Record record);

    void onRecordDeleted(Object key);

    void onBatchApplied(List<ContactsTable.Operation> operations);
}
