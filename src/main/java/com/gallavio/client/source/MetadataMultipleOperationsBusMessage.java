/*
 * Bundles several metadata change messages from one source and table into a single bus message, so
 * listeners can handle a batch at once. The list given to the constructor is stored and returned
 * as is, not copied.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import app.db.SourceContext;

import java.util.List;

/**
 * Message object that carries over information about a metadata change.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    /**
     * Each entry is a full MetadataBusMessage that holds its own table and source, next to the
     * table and source kept here.
     */
    private List<MetadataBusMessage> messages;
    private SourceContext source;
    private Table table;

    public MetadataMultipleOperationsBusMessage(Table table, SourceContext source, List<MetadataBusMessage> messages) {
        this.table = table;
        this.source = source;
        this.messages = messages;
    }

    public List<MetadataBusMessage> getMessages() {
        return messages;
    }

    public SourceContext getSource() {
        return source;
    }

    public Table getTable() {
        return table;
    }
}
