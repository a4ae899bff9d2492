/*
 * Wraps the JSON object the service returns for one item and reads each CollectionItem field from
 * a fixed top-level key on every call, caching nothing. The audio, video and other subclasses
 * share the protected json field and the metadata and exif accessors.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

/**
 * A JSON based collection item
 */
public class JsonItem implements CollectionItem {

    /**
     * Key names that LabelCollection.getItem passes to SapiService.getItemMetadata; filled once by
     * the static block below.
     */
    public static JSONArray knownKeys;
    
    static {
        knownKeys = new JSONArray();
        knownKeys.append("name");
        knownKeys.append("size");
        knownKeys.append("modificationdate");
        knownKeys.append("creationdate");
        knownKeys.append("origin");
        knownKeys.append("url");
        knownKeys.append("exif");
        
        // video
        knownKeys.append("videometadata");
        knownKeys.append("playbackurl");
        knownKeys.append("transcodingstatus");
        
        // audio 
        knownKeys.append("audiometadata");
    }

    /**
     * The constructor keeps this reference as given, so later changes to the object show through
     * every getter.
     */
    protected final JSONObject json;

    /**
     * JSONObject constructor
     * @param json contains the data details
     */
    public JsonItem(JSONObject json) {
        this.json = json;
    }

    public String getMediaType() {
        return json.optString("mediatype");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getName() {
        return json.optString("name");
    }

    public long getSize() {
        return json.optLong("size");
    }

    public String getOwner() {
        return json.optString("userid");
    }

    public long getCreationDate() {
        return json.optLong("creationdate");
    }

    public long getModificationDate() {
        return json.optLong("modificationdate");
    }

    protected JSONObject getExif() {
        return json.optJSONObject("exif");
    }

    protected JSONObject getMetadata() {
        return json.optJSONObject("metadata");
    }

    /**
     * JSON items carry no native folder, so this is always null.
     */
    public String getNativeFolderName() {
        return null;
    }
}
