/*
 * Gson deserializer that picks a concrete Item subclass from the JSON "mediatype" field, or from
 * "type" when that key is absent. It then hands the same JSON to the context for that class.
 */
package com.gallavio.media.sapi;

import com.gallavio.media.model.File;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Picture;
import com.gallavio.media.model.Track;
import com.gallavio.media.model.Video;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MediaItemDeserializer implements JsonDeserializer<Item> {

    @Override
    public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonElement mediaTypeProp = obj.get("mediatype");
        // "mediatype" takes precedence, and "type" is read only when the first key is missing.
        if (mediaTypeProp == null) {
            mediaTypeProp = obj.get("type");
        }
        String mediaType = mediaTypeProp.getAsString();
        switch (mediaType) {
            case "picture":
                // The concrete class is passed, not Item, so Gson does not call this deserializer
                // again for the same object.
                return context.deserialize(json, Picture.class);
            case "video":
                return context.deserialize(json, Video.class);
            case "audio":
                return context.deserialize(json, Track.class);
            case "file":
                return context.deserialize(json, File.class);
            default:
                // An unrecognised media type yields null instead of an exception.
                return null;
        }
    }
}
