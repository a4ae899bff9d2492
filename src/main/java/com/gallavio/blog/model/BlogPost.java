package com.gallavio.blog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One post of the blog; the id is the server's and is what a delete sends back.
 */
public class BlogPost implements Serializable {
    @Expose
    @SerializedName("id")
    private Long id;

    public Long getId() {
        return id;
    }
}
