package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata common to every media kind: the id of the item, read from JSON key "id".
 */
public abstract class BaseMetadata {

    @SerializedName("id")
    private Long id;

    public Long getId() {
        return id;
    }
}
