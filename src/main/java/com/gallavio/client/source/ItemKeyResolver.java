package com.gallavio.client.source;

import com.gallavio.client.source.StorageRecord;

/**
 * This interface defines a set of methods to retrieve the keys of
 * items in media sources.
 */
public interface ItemKeyResolver {
    /**
     * Returns the path of the cached thumbnail of the item stored in the given record
     * @return a non null value if it is available, NULL otherwise
     */
    public String getThumbnailPath(StorageRecord record);

    /**
     * Method that returns the path of the cached preview of the item stored in the given record
     * (if it is available).
     * @return the preview path as a string value or null if not available for
     * this item
     */
    public String getPreviewPath(StorageRecord record);
}
