package com.gallavio.sync;

import java.util.Vector;

/**
 * A source that stores the items of a sync one at a time. The methods return 0 when the item was
 * stored.
 */
public interface SyncItemHandler {

    int addItem(SyncItem item) throws SyncException;

    int updateItem(SyncItem item) throws SyncException;

    int deleteItem(String key) throws SyncException;

    /**
     * Keys of all the items stored, or null when the source does not list them.
     */
    Vector<String> getAllItemsKeys();
}
