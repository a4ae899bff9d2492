/*
 * Exposes the device model and the image width and height from the item's EXIF JSON object, each
 * as the raw string stored there.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

public class ExifPictureInfo extends JsonItem implements ExifInfo {

    public ExifPictureInfo(JSONObject rec) {
        super(rec);
    }

    @Override
    public String getDeviceModel() {
        JSONObject exif = getExif();

        if (exif != null) {
            // optString with a null default returns null when the key is absent, so callers see
            // null for a missing EXIF block and for a missing field alike.
            return exif.optString("Model", (String) null);
        }
        return null;
    }

    @Override
    public String getWidth() {
        JSONObject exif = getExif();

        if (exif != null) {
            return exif.optString("Exif Image Width", (String) null);
        }
        return null;
    }

    @Override
    public String getHeight() {
        JSONObject exif = getExif();

        if (exif != null) {
            return exif.optString("Exif Image Length", (String) null);
        }
        return null;
    }
}
