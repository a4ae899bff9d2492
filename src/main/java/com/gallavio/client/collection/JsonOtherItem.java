package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * A JSON based item that doesn't belong to any category
 */
public class JsonOtherItem extends JsonItem implements OtherItem {

    /**
     * JSONObject constructor
     *
     * @param json contains the data details
     */
    public JsonOtherItem(JSONObject json) {
        // Adds no behaviour; it is the JSON variant for the FILE view type.
        super(json);
    }
}
