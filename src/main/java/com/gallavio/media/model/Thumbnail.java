package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One thumbnail flavour of an item as the server lists it under "thumbnails": its url and etag,
 * its size and its width and height (JSON keys w and h).
 */
public class Thumbnail implements Serializable {

    @SerializedName("url")
    private String url;
    @SerializedName("etag")
    private String etag;
    @SerializedName("size")
    private int size;
    @SerializedName("w")
    private int width;
    @SerializedName("h")
    private int height;

    public String getUrl() {
        return url;
    }

    public String getEtag() {
        return etag;
    }

    public int getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
