/*
 * Holds the name of an affected item and the sync source it came from, both set in the constructor
 * and kept in protected fields for subclasses.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * The message sent about infected items
 */
public class InfectedItemMessage extends BusMessage {

    protected String itemName;
    protected SyncSource syncItem;

    public InfectedItemMessage(String itemName, SyncSource syncItem) {
        this.itemName = itemName;
        this.syncItem = syncItem;
    }

    public String getItemName() {
        return itemName;
    }

    public SyncSource getSyncItem() {
        return syncItem;
    }
}
