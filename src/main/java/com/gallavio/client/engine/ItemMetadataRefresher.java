/*
 * Returns refreshed records for stored items and a PlaybackUrl per item; ItemDownloader calls it
 * after a download URL is rejected.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.source.StorageRecord;

public interface ItemMetadataRefresher {
    StorageRecord refreshMetadata(StorageRecord item);

    StorageRecord refreshMetadata(StorageRecord item, boolean changeSelection);

    PlaybackUrl getItemController(StorageRecord item);
}
