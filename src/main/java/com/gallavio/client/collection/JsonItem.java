package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

/**
 * A JSON based collection item
 */
public class JsonItem implements CollectionItem {

    /**
     * These are the field names sent when requesting a single item's details (see
     * LabelCollection.getItem). It is public and mutable.
     */
    public static JSONArray knownKeys;
    
    static {
        knownKeys = new JSONArray();
        knownKeys.put("name");
        knownKeys.put("size");
        knownKeys.put("modificationdate");
        knownKeys.put("creationdate");
        knownKeys.put("origin");
        knownKeys.put("url");
        knownKeys.put("exif");
        
        // video
        knownKeys.put("videometadata");
        knownKeys.put("playbackurl");
        knownKeys.put("transcodingstatus");
        
        // audio 
        knownKeys.put("audiometadata");
    }

    protected final JSONObject json;

    /**
     * JSONObject constructor
     * @param json contains the data details
     */
    public JsonItem(JSONObject json) {
        this.json = json;
    }

    public String getMediaType() {
        return json.o("mediatype");
    }

    public String getUrl() {
        return json.o("url");
    }

    public String getName() {
        return json.o("name");
    }

    public long getSize() {
        return json.n("size");
    }

    public String getOwner() {
        return json.o("userid");
    }

    public long getCreationDate() {
        return json.n("creationdate");
    }

    public long getModificationDate() {
        return json.n("modificationdate");
    }

    protected JSONObject getExif() {
        return json.m("exif");
    }

    /**
     * Video and audio items read their duration, title, album and artist from this object.
     */
    protected JSONObject getMetadata() {
        return json.m("metadata");
    }

    public String getNativeFolderName() {
        // JSON items never have a native folder.
        return null;
    }
}
