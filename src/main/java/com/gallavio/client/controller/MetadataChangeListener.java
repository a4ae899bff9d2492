/*
 * Bus subscriber that wakes a Wakeable when a metadata change message concerns the same source and
 * table given at construction. Single-operation and multiple-operation messages are checked the
 * same way; messages of any other type are ignored.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

import app.db.SourceContext;

public class MetadataChangeListener implements BusSubscriber {

    /**
     * Optional target; until setListener is called, matching messages are accepted but nothing is
     * woken.
     */
    private Wakeable listener;

    private Table table;
    private SourceContext owner;

    public MetadataChangeListener(Table table, SourceContext source) {
        this.table = table;
        this.owner = source;
    }

    public void setListener(Wakeable listener) {
        this.listener = listener;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataChangedMessage = (MetadataBusMessage)message;
            // Reference comparison: the message must carry the very same SourceContext and Table
            // instances, not merely equal ones.
            if (metadataChangedMessage.getMetadataSource() != owner) {
                return;
            }
            if (metadataChangedMessage.getTable() != table) {
                return;
            }
            if (listener != null) {
                listener.wake();
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            // Same filtering as above, except that this message type gives its source through
            // getSource.
            MetadataMultipleOperationsBusMessage metadataChangedMessage = (MetadataMultipleOperationsBusMessage)message;
            if (metadataChangedMessage.getSource() != owner) {
                return;
            }
            if (metadataChangedMessage.getTable() != table) {
                return;
            }
            if (listener != null) {
                listener.wake();
            }
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }
}
