/*
 * Video view of a JSON item: playback URL, content type and transcoding status come from top-level
 * keys, and the duration comes from the nested metadata object.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * A JSON based video item
 */
public class JsonVideoItem extends JsonItem implements VideoInfo {

    /**
     * JSONObject constructor
     *
     * @param json contains the data details
     */
    public JsonVideoItem(JSONObject json) {
        super(json);
    }

    @Override
    public String getPlaybackContentType() {
        return json.optString("playbackcontenttype");
    }

    @Override
    public int getDuration() {
        // Without a metadata object the duration is 0.
        JSONObject metadata = getMetadata();
        if (metadata != null) {
            return metadata.optInt("duration");
        } else {
            return 0;
        }
    }

    @Override
    public String getPlaybackUrl() {
        return json.optString("playbackurl");
    }

    /**
     * JSON items always report false here; StorageVideoItem decides from its stored record.
     */
    @Override
    public boolean isTranscodable() {
        return false;
    }

    @Override
    public String getTranscodingStatus() {
        return json.optString("transcodingstatus");
    }

}
