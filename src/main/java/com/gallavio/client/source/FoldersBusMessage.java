package com.gallavio.client.source;

import com.gallavio.client.storage.Table;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.bus.BusMessage;

/**
 * Only the optional data object is kept; the table, message id and record arguments are not
 * stored.
 */
public class FoldersBusMessage extends BusMessage implements MetadataMessage {

    private Object payload = null;

    /**
     * Create a folder bus message.
     * 
     * @param dataField optional object passed along with the message
     */
    public FoldersBusMessage(Table table, int messageId, StorageRecord categoryTupleId, Object dataField) {
        // A null payload is accepted as is, since the data object is optional.
        this.payload = dataField;
    }
}
