/*
 * Bus message announcing that a family item with the given id was added, with a flag telling
 * whether this happened during the initial sync.
 */
package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

public class FamilyItemAdded extends BusMessage {
    private final long itemId;
    private final boolean initialSync;

    public FamilyItemAdded(long itemId, boolean initialSync) {
        this.itemId = itemId;
        this.initialSync = initialSync;
    }

    public long getItemId() {
        return itemId;
    }

    public boolean isInitialSync() {
        return initialSync;
    }
}
