package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply holding a list of ids; null when the key is absent.
 */
public class GetTwinsWrapper implements Serializable {

    @SerializedName("ids")
    @Expose
    private List<Long> ids = null;

    public List<Long> getIds() {
        return ids;
    }

}
