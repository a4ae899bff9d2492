package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

import java.util.List;

/**
 * A {@link TableObserver} for listeners that care about a part of the events. Its users name the
 * events in two ways; each event is passed on under its other name, so a listener implements the
 * names it uses and the rest do nothing.
 */
public interface ContactItem extends TableObserver {

    void onItemUpdated(StorageRecord item);

    @Override
    default void onInserted(StorageRecord record) {
        onItemInserted(record);
    }

    default void onItemInserted(StorageRecord item) {
        onItemAdded(item);
    }

    default void onItemAdded(StorageRecord item) {
    }

    @Override
    default void onUpdated(StorageRecord record) {
        onItemUpdated(record);
    }

    @Override
    default void onDeleted(Object key) {
        onItemDeleted(key);
    }

    default void onItemDeleted(Object key) {
        onChanged(key);
    }

    default void onChanged(Object key) {
    }

    @Override
    default void onReset() {
        onTableReset();
    }

    default void onTableReset() {
    }

    @Override
    default void dispatchBulk(List<Table.TupleOperation> operations) {
        onTableChanged(operations);
    }

    default void onTableChanged(List<Table.TupleOperation> operations) {
        onTablesChanged(operations);
    }

    default void onTablesChanged(List<Table.TupleOperation> operations) {
    }
}
