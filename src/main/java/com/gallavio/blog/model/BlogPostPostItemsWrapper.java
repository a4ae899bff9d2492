package com.gallavio.blog.model;

import com.gallavio.media.model.Item;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the post items call: the media items of one post.
 */
public class BlogPostPostItemsWrapper implements Serializable {
    @Expose
    @SerializedName("items")
    private List<Item> items;

    public BlogPostPostItemsWrapper(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
