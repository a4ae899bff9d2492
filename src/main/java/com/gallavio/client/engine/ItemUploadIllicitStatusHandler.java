/*
 * Handles an upload flagged as illicit. It finds the item in the local table, removes it from both
 * the local and remote tables, and posts an IllicitItemMessage with the item's name and sync
 * source on the bus.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.AppLogger;

public class ItemUploadIllicitStatusHandler extends ItemUploadStatusHandler {

    public ItemUploadIllicitStatusHandler(Table localTable, Table remoteTable, SyncSource syncSource) {
        super(localTable, remoteTable, syncSource);
    }

    @Override
    public void handleStatus(Long itemId, long status) {
        AppLogger.trace("ItemUploadIllicitStatusHandler", () -> "handleItemUploadStatus: " + status);
        StorageRecord item = MediaMetadataUtils.findItem(itemId, getLocalTable());
        if (item == null) {
            AppLogger.error("ItemUploadIllicitStatusHandler", () -> "Can't find item with id: " + itemId);
            // An unknown id ends here: nothing is removed and no message is posted.
            return;
        }
        // Read before removeItemById so the log line and the message can still name the item.
        String name = item.getString(item.getColumnIndex("name"));
        AppLogger.info("ItemUploadIllicitStatusHandler",() -> "Item " + name + " is illicit. Removing it from digital life");
        MediaMetadataUtils.removeItemById(itemId, getLocalTable(), getRemoteTable());
        BusRegistry.post(new IllicitItemMessage(name, getSyncSource()));
    }

}
