package com.gallavio.client.engine;

import com.gallavio.sync.SyncItem;
import com.gallavio.util.bus.BusMessage;

/**
 * The message sent about infected items
 */
public class InfectedItemMessage extends BusMessage {

    protected String itemName;
    protected SyncItem syncItem;

    /**
     * Keeps both the item name and the sync item for receivers of the message.
     */
    public InfectedItemMessage(String itemName, SyncItem syncItem) {
        this.itemName = itemName;
        this.syncItem = syncItem;
    }

    public String getItemName() {
        return itemName;
    }

    public SyncItem getSyncItem() {
        return syncItem;
    }
}
