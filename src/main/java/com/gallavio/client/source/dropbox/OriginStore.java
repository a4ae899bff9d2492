/*
 * Per-origin table of records linked to metadata items by id: look one up, or fill a record from
 * an origin.
 */
package com.gallavio.client.source.dropbox;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.sapisync.photo.MediaItem2;

public interface OriginStore {
    MetadataTable getTable();
    StorageRecord getOriginItem(Long metadataItemId);
    void populate(StorageRecord metadataItem, MediaItem2.Origin2 origin, Long metadataItemId);
}
