package com.gallavio.sapisync.photo.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "origin" object of a media item read by Gson: where the item was imported from.
 */
public class Origin implements Serializable {

    @SerializedName("name")
    private String name;

    /**
     * The name of the origin, for example the album the item came from; null when not sent.
     */
    public String getName() {
        return name;
    }
}
