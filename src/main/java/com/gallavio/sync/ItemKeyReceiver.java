package com.gallavio.sync;

import java.util.Enumeration;
import java.util.List;

/**
 * A source that can be told which item keys the next sync is about.
 */
public interface ItemKeyReceiver {

    void setItemKeys(List<String> keys);

    /**
     * Keys of all the items the source holds.
     */
    Enumeration getAllItemsKeys() throws SyncException;

    /**
     * The number of keys that the last getAllItemsKeys listed.
     */
    int getAllItemsCount() throws SyncException;
}
