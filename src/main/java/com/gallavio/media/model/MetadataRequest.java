package com.gallavio.media.model;

import com.google.gson.q.c;

import java.io.Serializable;
import java.util.List;

/**
 * Request body naming which items to fetch and which fields to return.
 */
public class MetadataRequest implements Serializable {

    @c("ids")
    List<Long> ids;

    @c("fields")
    List<String> fields;

    public MetadataRequest(final List<Long> ids, final List<String> fields) {
        this.ids = ids;
        this.fields = fields;
    }


}
