package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

import java.util.List;

/**
 * A {@link TableObserver} under the names its users give to the same five events.
 */
public interface StorageListener extends TableObserver {
    void onItemAdded(StorageRecord item);

    void onItemChanged(StorageRecord item);

    /** A row was deleted; the data is its key. */
    void onEvent(Object eventData);

    void onRefresh();

    void onTablesChanged(List<Table.TupleOperation> operations);

    @Override
    default void onInserted(StorageRecord record) {
        onItemAdded(record);
    }

    @Override
    default void onUpdated(StorageRecord record) {
        onItemChanged(record);
    }

    @Override
    default void onDeleted(Object key) {
        onEvent(key);
    }

    @Override
    default void onReset() {
        onRefresh();
    }

    @Override
    default void dispatchBulk(List<Table.TupleOperation> operations) {
        onTablesChanged(operations);
    }
}
