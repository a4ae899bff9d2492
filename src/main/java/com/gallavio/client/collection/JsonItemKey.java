/*
 * Identifies an item by the "id" string in its JSON, parsed to a long; getKey returns the same
 * value.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtils;

public class JsonItemKey implements ItemKey {
    protected final JSONObject json;

    /**
     * JSONObject constructor
     * @param json contains the data details
     */
    public JsonItemKey(JSONObject json) {
        this.json = json;
    }

    /**
     * A blank id gives -1, while a non-numeric one makes Long.valueOf throw NumberFormatException;
     * for "id":"42" the result is 42.
     */
    public long getId() {
        long id = -1;
        String ids = json.optString("id");
        if (StringUtils.isNotBlank(ids)) {
            id = Long.valueOf(ids).longValue();
        }
        return id;
    }

    public long getKey() {
        return getId();
    }

    /**
     * -1 marks a missing id, so it maps to null rather than "-1".
     */
    public String getIdString() {
        return getId() != -1 ?String.valueOf(getId()) : null;
    }
}
