package com.gallavio.client.collection;

import com.gallavio.client.source.StorageRecord;

/**
 * A Storage record representing a picture item
 */
public class StorageExifItem extends StorageItem implements ExifInfo {

    /**
     * Initialize an exif item for the provided storage record
     * @param storage the record with the Exif data
     */
    public StorageExifItem(StorageRecord storage) {
        super(storage);
    }

    @Override
    public String getDeviceModel() {
        // The model is read with getStringValue, while StorageItem reads media type and url with
        // getString.
        return storage.getStringValue(storage.getColumnIndex("exif_device_model"));
    }

    /**
     * @return the height of the image
     */
    public String getHeight() {
        // A null column gives a null height rather than "0", so callers can tell that a value is
        // missing.
        int heightIndex = storage.getColumnIndex("exif_height");
        String height = null;
        if (!storage.isNull(heightIndex)) {
            height = String.valueOf(storage.getLong(heightIndex));
        }
        return height;
    }

    /**
     * @return the width of the image
     */
    public String getWidth() {
        // Same rule as the height: null when the column is null, otherwise the stored long as
        // decimal text.
        int widthIndex = storage.getColumnIndex("exif_width");
        String width = null;
        if (!storage.isNull(widthIndex)) {
            width = String.valueOf(storage.getLong(widthIndex));
        }
        return width;
    }
}
