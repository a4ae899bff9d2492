package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of media items; more tells whether further pages exist.
 */
public class GetMediaWrapper implements Serializable {

    @SerializedName("media")
    @Expose
    private List<Item> media = null;
    @SerializedName("more")
    @Expose
    private boolean more = false;

    public List<Item> getMedia() {
        return media;
    }

    public boolean hasMore() {
        return more;
    }
}
