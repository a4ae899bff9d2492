/*
 * A photo sync item that also carries a MediaItem2 payload, either built from a JSON item map and
 * photo filter or passed in directly. A non-null payload is initialized once in the constructor;
 * getPayload returns null when none was given.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.sapisync.photo.PhotoSyncItem;

public class ExtendedSyncItem extends PhotoSyncItem {

    private MediaItem2 payload = null;

    public ExtendedSyncItem(String guid, String name, char state, String createdDate,
                            com.gallavio.org.json.me.JSONObject itemMap, String photoFilter) throws JSONException {
        // A JSONException from building the MediaItem2 propagates, so no item is created from bad
        // JSON.
        this(guid, name, state, createdDate, new MediaItem2(itemMap, photoFilter));
    }

    public MediaItem2 getPayload() {
        return payload;
    }

    public ExtendedSyncItem(String guid, String name, char state, String createdDate, MediaItem2 mediaItem) {
        super(guid, name, state, createdDate);
        payload = mediaItem;
        if (this.payload != null) {
            this.payload.initialize();
        }
    }
}
