package com.gallavio.blog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the blog get and save calls: the blog, and on get the profile of its author.
 */
public class BlogWrapper implements Serializable {
    @Expose
    @SerializedName("blog")
    private Blog blog;

    @Expose
    @SerializedName("authorprofile")
    private BlogAuthorProfile authorProfile;

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }
}
