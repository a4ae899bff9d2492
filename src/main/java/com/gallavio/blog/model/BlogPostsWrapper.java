/*
 * Wraps a list of posts under the JSON key blogposts; when that key is absent, Gson leaves the
 * list null and the getter returns null.
 */
package com.gallavio.blog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the post list call.
 */
public class BlogPostsWrapper implements Serializable {
    @Expose
    @SerializedName("blogposts")
    private List<BlogPost> blogPosts;

    public BlogPostsWrapper(List<BlogPost> blogPosts) {
        this.blogPosts = blogPosts;
    }

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }
}
