package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

/**
 * Told each time the thumbnail of an item of a source has been shown, with the table the item
 * belongs to.
 */
public interface ItemDisplayTracker {

    void onItemDisplayed(StorageRecord item, Table table);
}
