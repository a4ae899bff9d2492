package com.gallavio.client.collection;

/**
 * An interface for a data object to identify an item
 */
public interface ItemKey {

    /**
     * @return the unique id of the collection item
     */
    public long getId();
    
    /**
     * @return the unique id associated with this item
     */
    public long getKey();

    /**
     * @return the string representation of the id.
     */
    public String getIdString();
}
