package com.gallavio.client.source;

/**
 * Id list generic implementation representing lists of items ids.
 */
public interface ItemIdList {

    /**
     * Method to get an item identifier in a given position.
     * @param pos the position for which we need the identifier.
     * @return the item identifier in the given position
     */
    public Long getId(int pos);

    /**
     * Returns the number of items in the list
     * @return the number of items in the list
     */
    public int getCount();

}
