package com.gallavio.media.model;

import com.google.gson.q.c;

/**
 * Picture metadata; only viewurl has a getter.
 */
public class PictureMetadata extends BaseMetadata {

    @c("creationdate")
    private long creationDate;
    @c("modificationdate")
    private long modificationDate;
    @c("name")
    private String name;
    @c("size")
    private long size;
    @c("viewurl")
    private String viewurl;

    public String getViewurl() {
        return viewurl;
    }
}
