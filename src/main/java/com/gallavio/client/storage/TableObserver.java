package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

import java.util.List;

/**
 * Told of every change of a {@link Table} it was added to. A batch of changes comes in one
 * dispatchBulk call instead of one call per record.
 */
public interface TableObserver {
    void onInserted(StorageRecord record);

    void onUpdated(StorageRecord record);

    void onDeleted(Object key);

    /** Every row of the table was removed. */
    void onReset();

    void dispatchBulk(List<Table.TupleOperation> operations);
}
