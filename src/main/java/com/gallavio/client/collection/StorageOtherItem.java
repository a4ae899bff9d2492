package com.gallavio.client.collection;

import com.gallavio.client.source.StorageRecord;

/**
 * A storage record representing a generic item
 */
public class StorageOtherItem extends StorageItem implements OtherItem {

    /**
     * Initialize an other item for the provided storage record
     * @param storage the record with the item data
     */
    public StorageOtherItem(StorageRecord storage) {
        // Adds no behaviour; it is the storage variant for the FILE view type.
        super(storage);
    }
}
