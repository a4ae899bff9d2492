/*
 * Handles an upload flagged as infected, in the same way as the illicit case. The item is looked
 * up locally and deleted from both the local and remote tables. An InfectedItemMessage carrying
 * its name and sync source is then posted on the bus.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.AppLogger;

public class ItemUploadInfectedStatusHandler extends ItemUploadStatusHandler{

    public ItemUploadInfectedStatusHandler(Table localTable, Table remoteTable, SyncSource syncSource) {
        super(localTable, remoteTable, syncSource);
    }

    @Override
    public void handleStatus(Long itemId, long status) {
        AppLogger.trace("ItemUploadInfectedStatusHandler", () -> "handleItemUploadStatus: " + status);
        StorageRecord item = MediaMetadataUtils.findItem(itemId, getLocalTable());
        if (item == null) {
            AppLogger.error("ItemUploadInfectedStatusHandler", "Can't find item with id: " + itemId);
            // An unknown id ends here: nothing is removed and no message is posted.
            return;
        }
        // Read before removeItemById so the log line and the message can still name the item.
        String name = item.getString(item.getColumnIndex("name"));
        AppLogger.info("ItemUploadInfectedStatusHandler", () -> "Item " + name + " is infected. Removing it from digital life");
        MediaMetadataUtils.removeItemById(itemId, getLocalTable(), getRemoteTable());
        BusRegistry.post(new InfectedItemMessage(name, getSyncSource()));
    }
}
