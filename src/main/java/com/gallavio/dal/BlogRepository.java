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
     * The return type l_2 is used as declared.
     */
    Maybe<BlogWrapper> getBlogWrappers();

    Observable<BlogPostCursorList> getBlogPost();

    /**
     * Returns the posts of one blog; the method without an argument is not filtered by blog.
     */
    Observable<BlogPostCursorList> getBlogPost(final String blogId);

    Observable<List<Item>> getBlogPostItems(Long blogPostItemId);
}
