package com.gallavio.blog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One post of the blog: its text and the guids of its items. The id is the server's, null until
 * the post is saved, and is what a delete sends back.
 */
public class BlogPost implements Serializable {
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("items")
    private List<String> items;

    /**
     * A new post, to be saved.
     */
    public BlogPost(String description, List<String> items) {
        this.description = description;
        this.items = items;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getItems() {
        return items;
    }
}
