package com.gallavio.sync;

/**
 * One item exchanged in a sync: its key, its type, the operation that the sync applies to it
 * ('N' new, 'U' updated, 'D' deleted), the key of its parent and the status of that operation
 * once the source has applied it (0 when it succeeded). The guid is the id of the item on the
 * server, when it is known.
 */
public class SyncItem {

    private String key;
    private final String type;
    private final char state;
    private final String parent;
    private int status = -1;
    private String guid;

    public SyncItem(String key) {
        this(key, null, 'N', null);
    }

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public char getOperation() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SyncItem key: " + key + ", type: " + type + ", parent: " + parent + ", operation: " + state
                + ", status: " + status;
    }
}
