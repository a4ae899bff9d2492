package com.gallavio.media.model;

import com.google.gson.q.a;
import com.google.gson.q.c;

import java.io.Serializable;
import java.util.List;

/**
 * Reply holding a list of ids; null when the key is absent.
 */
public class GetTwinsWrapper implements Serializable {

    @c("ids")
    @a
    private List<Long> ids = null;

    public List<Long> getIds() {
        return ids;
    }

}
