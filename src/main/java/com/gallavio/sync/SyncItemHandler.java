package com.gallavio.sync;

/**
 * A source that stores the items of a sync one at a time. The methods return 0 when the item was
 * stored.
 */
public interface SyncItemHandler {

    int addItem(SyncItem item) throws SyncException;

    int updateItem(SyncItem item) throws SyncException;

    int deleteItem(String key) throws SyncException;
}
