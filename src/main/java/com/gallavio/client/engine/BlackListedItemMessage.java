/*
 * Bus message that pairs a stored record with the sync source it belongs to; both are set once in
 * the constructor and only read afterwards.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

public class BlackListedItemMessage extends BusMessage {

    private StorageRecord item;
    private SyncSource syncItem;

    public BlackListedItemMessage(StorageRecord item, SyncSource syncItem) {
        this.item = item;
        this.syncItem = syncItem;
    }

    public StorageRecord getItem() {
        return item;
    }

    public SyncSource getSyncItem() {
        return syncItem;
    }
}
