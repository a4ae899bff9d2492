package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

import java.util.List;

/**
 * A {@link TableObserver} for listeners of the labels table. Its users name the events in two
 * ways; each event is passed on under its other name, so a listener implements the names it uses
 * and the rest do nothing.
 */
public interface TableListener extends TableObserver {

    @Override
    default void onInserted(StorageRecord record) {
        onRecordAdded(record);
    }

    default void onRecordAdded(StorageRecord record) {
        onItemAdded(record);
    }

    default void onItemAdded(StorageRecord item) {
    }

    @Override
    default void onUpdated(StorageRecord record) {
        onRecordUpdated(record);
    }

    default void onRecordUpdated(StorageRecord record) {
        onItemUpdated(record);
    }

    default void onItemUpdated(StorageRecord item) {
    }

    @Override
    default void onDeleted(Object key) {
        onRecordRemoved(key);
    }

    default void onRecordRemoved(Object key) {
        onItemDeleted(key);
    }

    default void onItemDeleted(Object key) {
    }

    @Override
    default void onReset() {
        onTableChanged();
    }

    default void onTableChanged() {
    }

    @Override
    default void dispatchBulk(List<Table.TupleOperation> operations) {
        onTuplesChanged(operations);
    }

    default void onTuplesChanged(List<Table.TupleOperation> operations) {
        onBatchOperations(operations);
    }

    default void onBatchOperations(List<Table.TupleOperation> operations) {
    }
}
