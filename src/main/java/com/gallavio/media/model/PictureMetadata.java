/*
 * Gson model of picture metadata on top of BaseMetadata, mapping the creationdate,
 * modificationdate, name, size and viewurl keys; the primitive fields stay 0 when their keys are
 * absent.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class PictureMetadata extends BaseMetadata {

    @SerializedName("creationdate")
    private long creationDate;
    @SerializedName("modificationdate")
    private long modificationDate;
    @SerializedName("name")
    private String name;
    @SerializedName("size")
    private long size;
    @SerializedName("viewurl")
    private String viewurl;

    public String getViewurl() {
        return viewurl;
    }
}
