package com.gallavio.client.collection;

/**
 * A collection item
 */
public interface CollectionItem {

    /**
     * @return the media type of this item
     */
    public String getMediaType();

    /**
     * @return the item download url
     */
    public String getUrl();

    /**
     * @return the name of the item
     */
    public String getName();

    /**
     * @return  the size in bytes
     */
    public long getSize();

    /**
     * @return the name of the native folder
     */
    public String getNativeFolderName();

    /**
     * @return the id of the item owner
     */
    public String getOwner();

    /**
     * @return the creation date
     */
    public long getCreationDate();

    /**
     * @return the modification date
     */
    public long getModificationDate();
}
