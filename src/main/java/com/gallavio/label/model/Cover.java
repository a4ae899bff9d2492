/*
 * Gson model of one cover entry: an id read from JSON key id and a Boundary rectangle from key
 * boundary.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cover implements Serializable {

    @SerializedName("boundary")
    @Expose
    private Boundary boundary;
    /**
     * Primitive, so it stays 0 when the JSON has no id key.
     */
    @SerializedName("id")
    @Expose
    private long coverItemId;

    public Boundary getBoundary() {
        return boundary;
    }

    public long getCoverItemId() {
        return coverItemId;
    }

    public void setBoundary(Boundary boundary) {
        this.boundary = boundary;
    }

    public void setCoverItemId(Long coverItemId) {
        this.coverItemId = coverItemId;
    }

}
