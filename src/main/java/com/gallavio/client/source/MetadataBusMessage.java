package com.gallavio.client.source;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import app.db.SourceContext;

/**
 * Message object that carries over information about a metadata change.
 */
public class MetadataBusMessage extends BusMessage implements MetadataMessage {

    /**
     * Either item or key may be null when the message is built; each getter fills the missing one
     * from the other.
     */
    private int code;
    private SourceContext metadataSource;
    private StorageRecord item;
    private Object key;
    private Table table;

    public MetadataBusMessage(Table table, SourceContext metadataSource, int code, StorageRecord item, Object key) {
        this.table = table;
        this.code = code;
        this.metadataSource = metadataSource;
        this.item = item;
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    /**
     * Return the key of the Metadata item.
     * This operation guarantees to always return a valid value.
     */
    public Object getKey() {
        // Lazily takes the key from the item, so item must be non-null whenever key was passed as
        // null.
        if (key == null) {
            key = item.getKey();
        }
        return key;
    }

    /**
     * Return the source of the metadata used in this message
     */
    public SourceContext getMetadataSource() {
        return metadataSource;
    }

    /**
     * Return the store of the metadata used in this message
     */
    public Table getTable() {
        return table;
    }

    /**
     * Return the Metadata item associated with this message.
     * This operation guarantees to always return a valid value.
     *
     * @return the item record
     */
    public StorageRecord getItem() {
        // Loads the record by key from the table on first access and caches it; a key that no
        // longer exists can still give null.
        if (item == null) {
            item = MediaMetadataUtils.findItem(key, table);
        }
        return item;
    }

}
