package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

public class FamilyItemAdded extends BusMessage {
    private final long itemId;
    private final boolean local;

    public FamilyItemAdded(long itemId, boolean local) {
        this.itemId = itemId;
        this.local = local;
    }

    public long getItemId() {
        return itemId;
    }

    public boolean isLocal() {
        return local;
    }
}
