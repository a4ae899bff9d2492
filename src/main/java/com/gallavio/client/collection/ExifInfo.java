package com.gallavio.client.collection;

/**
 * An item holding information regarding the Exif payload
 */
public interface ExifInfo extends CollectionItem {

    /**
     * @return the device model
     */
    public String getDeviceModel();

    /**
     * @return the height of the image
     */
    public String getHeight();

    /**
     * @return the width of the image
     */
    public String getWidth();
}
