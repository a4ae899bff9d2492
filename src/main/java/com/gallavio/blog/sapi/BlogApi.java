package com.gallavio.blog.sapi;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;

import java.io.IOException;
import java.util.List;

/**
 * Blog operations that unwrap the server envelope into a result holding either data or an
 * ErrorWrapper; server-side errors are returned, not thrown.
 */
public interface BlogApi {

    /**
     * Get the blog info
     *
     * @return - the blog wrapped in a {@link BlogWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<BlogWrapper> getBlog() throws IOException, SAPIException;

    /**
     * Save a blog
     *
     * @return - the saved blog wrapped in a {@link BaseApiWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException, SAPIException;

    /**
     * Save a post
     *
     * @return - the saved post wrapped in a {@link BaseApiWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<BlogPost> saveBlogPost(BlogPost blogPost) throws IOException, SAPIException;

    /**
     * Delete blog posts.
     *
     * @return - The deleted ids wrapped in a {@link BaseApiWrapper}.
     */
    BaseApiWrapper<BlogPostItemsIdsWrapper> deleteBlogPost(List<Long> id) throws IOException, SAPIException;

    /**
     * Get the blog posts
     *
     * @return - the blog posts wrapped in a {@link BlogPostsWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<BlogPostsWrapper> getBlogPost() throws IOException, SAPIException;

    /**
     * Get the blog posts from the given cursor
     *
     * @return - the blog posts wrapped in a {@link BlogPostsWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<BlogPostsWrapper> getBlogPost(String cursor) throws IOException, SAPIException;


    /**
     * Get the items of a post
     *
     * @return - the post items wrapped in a {@link BlogPostPostItemsWrapper}.
     * @throws IOException
     */
    BaseApiWrapper<BlogPostPostItemsWrapper> getBlogPostItems(Long id) throws IOException, SAPIException;

}
