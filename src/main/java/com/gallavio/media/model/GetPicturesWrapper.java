package com.gallavio.media.model;

import com.google.gson.q.a;
import com.google.gson.q.c;

import java.io.Serializable;
import java.util.List;

/**
 * Reply holding a list of pictures; null when the key is absent.
 */
public class GetPicturesWrapper implements Serializable {

    @c("pictures")
    @a
    private List<Picture> pictures = null;

    public List<Picture> getPictures() {
        return pictures;
    }
}
