package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply holding a list of pictures; null when the key is absent.
 */
public class GetPicturesWrapper implements Serializable {

    @SerializedName("pictures")
    @Expose
    private List<Picture> pictures = null;

    public List<Picture> getPictures() {
        return pictures;
    }
}
