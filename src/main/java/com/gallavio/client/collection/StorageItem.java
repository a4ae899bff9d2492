/*
 * Reads CollectionItem fields from a StorageRecord, looking up each column index by name on every
 * call. Type-specific subclasses add their own columns on the same record.
 */
package com.gallavio.client.collection;

import com.gallavio.client.source.StorageRecord;

/**
 * A storage based collection item
 */
public class StorageItem implements CollectionItem {

    protected final StorageRecord storage;

    public StorageItem(StorageRecord storage) {
        this.storage = storage;
    }

    /**
     * media_type is the same column that CollectionItemFactory reads to choose the item class.
     */
    @Override
    public String getMediaType() {
        return storage.getString(storage.getColumnIndex("media_type"));
    }

    @Override
    public String getUrl() {
        return storage.getString(storage.getColumnIndex("item_remote_url"));
    }

    @Override
    public String getName() {
        return storage.getStringValue(storage.getColumnIndex("name"));
    }

    @Override
    public long getSize() {
        // A missing size defaults to 0 through getLongOrDefault.
        return storage.getLongOrDefault(storage.getColumnIndex("size"), Long.valueOf(0));
    }

    @Override
    public String getNativeFolderName() {
        return storage.getStringValue(storage.getColumnIndex("native_folder_name"));
    }

    @Override
    public String getOwner() {
        return storage.getStringValue(storage.getColumnIndex("owner"));
    }

    @Override
    public long getCreationDate() {
        // No default is applied here: the Long from getLong is unboxed, so a null value throws
        // NullPointerException.
        return storage.getLong(storage.getColumnIndex("creation_date"));
    }

    @Override
    public long getModificationDate() {
        return storage.getLong(storage.getColumnIndex("modification_date"));
    }

    /**
     * @return the associated storage
     */
    @Deprecated
    public StorageRecord getStorage() {
        // Hands out the backing record itself, not a copy.
        return storage;
    }
}
