/*
 * Bus message that holds only an item name, read through getItemName; the field is protected so
 * subclasses can reach it.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * The message sent about (potentially) illicit items
 */
public class IllicitItemMessage extends BusMessage {

    protected String itemName;

    public IllicitItemMessage(String itemName, SyncSource syncItem) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }
}
