/*
 * Reads audio title, album and artist from the item's nested "metadata" object, on top of the
 * top-level JSON fields that JsonItem exposes; CollectionItemFactory builds it for the audio media
 * type.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtils;

/**
 * A JSON based audio item
 */
public class JsonAudioItem extends JsonItem implements AudioInfo {

    /**
     * JSONObject constructor
     *
     * @param json contains the data details
     */
    public JsonAudioItem(JSONObject json) {
        super(json);
    }

    /**
     * Returns null when there is no metadata object or it lacks the field, so getAlbum and
     * getArtist can return null.
     */
    private String getStringField(String fieldName) {
        String ret = null;
        JSONObject metadata = getMetadata();
        if (metadata != null && metadata.has(fieldName)) {
            ret = metadata.optString(fieldName);
        }
        return ret;
    }

    /**
     * A blank title falls back to the name passed through StringUtils.removeExtension; if the name
     * is blank too, the empty string is returned, never null.
     */
    public String getTitle() {
        String ret = getStringField("title");
        if (StringUtils.isBlank(ret)) {
            // Use the name instead
            String name = this.getName();
            if (StringUtils.isNotBlank(name)) {
                ret = StringUtils.removeExtension(name);
            }
        }
        return ret == null ? "" : ret;
    }

    public String getAlbum() {
        return getStringField("album");
    }

    public String getArtist() {
        return getStringField("artist");
    }
}
