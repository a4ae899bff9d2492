/*
 * Function2 that ignores its arguments and always returns the record given at construction;
 * markDirtyItem uses it as the handler's tuple retrieval.
 */
package com.gallavio.android.work.media.autoimport.importer;

import com.gallavio.client.source.StorageRecord;

import kotlin.jvm.functions.Function2;

public final class ItemStoreUpdater implements Function2 {

    private final StorageRecord record;

    public ItemStoreUpdater(StorageRecord record) {
        this.record = record;
    }

    @Override
    public final Object invoke(Object item, Object table) {
        return record;
    }
}
