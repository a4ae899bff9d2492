package com.gallavio.client.collection;

/**
 * An interface to access a source of collection items. This should be the base
 * interface for all collection model provider.
 */
public interface CollectionSource {

    /**
     * Load the collection data.
     *
     * @return the result of the operation
     * @throws Exception if the collection cannot be loaded
     */
    public LoadCollectionResult load() throws Exception;

    /**
     * Retrieves the id of the item to be displayed at the specified index
     */
    public ItemKey getItemKey(int index);

    /**
     * Retrieves the url of the item to be displayed at the
     * specified index
     */
    public String getItemUrl(int index);

    /**
     * Retrieve the media type of the item at the specific index
     */
    public String getItemMediaType(int index);

    /**
     * Retrieves a value associated with the item to be displayed at the
     * specified index
     */
    public double getItemValue(int index);

    /**
     * Retrieves the label associated with the item to be displayed at the
     * specified index
     */
    public String getItemLabel(int index);

    /**
     * Retrieves the item type associated with the item to be displayed at the
     * specified index
     */
    public ViewTypes.ViewType getItemViewType(int index);

    /**
     * Retrieves the number of items held by the collection.
     */
    public int getItemsCount();

    /**
     * Returns the full item for the index. Implementations may fetch it remotely and may return
     * null.
     */
    public CollectionItem getItem(int index);
}
