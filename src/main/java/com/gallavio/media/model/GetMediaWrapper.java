package com.gallavio.media.model;

import com.google.gson.q.a;
import com.google.gson.q.c;

import java.io.Serializable;
import java.util.List;

/**
 * One page of media items; more tells whether further pages exist.
 */
public class GetMediaWrapper implements Serializable {

    @c("media")
    @a
    private List<Item> media = null;
    @c("more")
    @a
    private boolean more = false;

    public List<Item> getMedia() {
        return media;
    }

    public boolean hasMore() {
        return more;
    }
}
