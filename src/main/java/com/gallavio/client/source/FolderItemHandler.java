/*
 * Callback contract for folder items: reacting to a changed item with its old and new stored
 * records, building a PlaybackUrl from records and a sync item, and handling a downloaded item.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.media.model.Item;

public interface FolderItemHandler {

    void onItemChanged(StorageRecord oldRecord, StorageRecord newRecord, ExtendedSyncItem item);

    PlaybackUrl createMessage(StorageRecord oldRec, StorageRecord rec, ExtendedSyncItem syncItem);

    void onItemDownloaded(StorageRecord rec, Item item);
}
