package com.gallavio.blog.model;

import java.util.List;

/**
 * One page of posts with the cursor that asks the server for the next page; the cursor is null on
 * the last page.
 */
public class BlogPostCursorList {
    private final List<BlogPost> blogPosts;
    private final String cursor;

    public BlogPostCursorList(List<BlogPost> blogPosts, String cursor) {
        this.blogPosts = blogPosts;
        this.cursor = cursor;
    }

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }

    public String getCursor() {
        return cursor;
    }
}
