package com.gallavio.client.source;

import com.gallavio.client.source.StorageRecord;

/**
 * This interface defines a set of methods to retrieve the keys of
 * items in media sources.
 */
public interface ItemKeyResolver {
    /**
     * Returns the luid of the item stored in the given record
     * @return a non null value if it is available, NULL otherwise
     */
    public String getLuid(StorageRecord record);

    /**
     * Method that returns the remote id of the item stored in the given record
     * (if it is available).
     * @return the remote id as a string value or null if not available for
     * this item
     */
    public String getRemoteId(StorageRecord record);
}
