package com.gallavio.dal;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.media.model.Item;

import io.reactivex.Observable;
import io.reactivex.Maybe;

import java.util.List;

/**
 * Blog and blog post storage; each operation returns a reactive stream.
 */
public interface BlogRepository {

    Observable<Blog> saveBlog(final Blog blog);

    Observable<BlogPost> saveBlogPost(final BlogPost blogPost);

    Observable<List<Long>> deleteBlogPosts(final List<Long> blogPosts);

    /**
     * The user's blog, or empty when the user has none.
     */
    Maybe<BlogWrapper> getBlogWrappers();

    Observable<BlogPostCursorList> getBlogPost();

    /**
     * Returns the posts from the given paging cursor on; the method without an argument returns the first page.
     */
    Observable<BlogPostCursorList> getBlogPost(final String cursor);

    Observable<List<Item>> getBlogPostItems(Long blogPostItemId);
}
