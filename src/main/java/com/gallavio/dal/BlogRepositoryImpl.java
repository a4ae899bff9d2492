/*
 * Each blocking BlogApi call is wrapped in a lazy RxJava source that runs on the io scheduler and
 * emits the response's data. When the response wrapper has an error set or no data, the source
 * fails with an SAPIException carrying the error code and message. Every public method delegates
 * to one private builder, so no request is sent until something subscribes. The blog fetch is a
 * Maybe that can complete empty, and post lists are paired with the response's cursor so later
 * pages can be requested through the cursor overload.
 */
package com.gallavio.dal;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.sapi.BlogApi;
import com.gallavio.media.model.Item;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;
import com.gallavio.util.AppLogger;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

public class BlogRepositoryImpl implements BlogRepository {

    /**
     * Set only by the constructor; every request in this class goes through it.
     */
    protected BlogApi blogApi;

    public BlogRepositoryImpl(BlogApi blogApi) {
        this.blogApi = blogApi;
    }

    private Observable<Blog> uploadBlog(Blog blog) {
        // fromCallable defers the saveBlog request until subscription and emits the Blog the
        // server returns.
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "save blog from server");
            BaseApiWrapper<Blog> blogResponse = this.blogApi.saveBlog(blog);

            // An error or a null payload fails the stream, so subscribers never receive a null
            // Blog.
            if (blogResponse.getError() != null || blogResponse.getData() == null) {
                throw new SAPIException(blogResponse.getError().getCode(), blogResponse.getError().getMessage());
            }

            return blogResponse.getData();
        }).subscribeOn(Schedulers.io());
    }

    private Maybe<BlogWrapper> fetchBlog() {
        // Maybe.fromCallable treats a null return as completion without a value, which is how the
        // tolerated error code becomes an empty result instead of an error.
        return Maybe.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "getting blog from server");
            BaseApiWrapper<BlogWrapper> blogResponse = this.blogApi.getBlog();

            if (blogResponse.getError() != null || blogResponse.getData() == null) {
                // Error code BLG-1001 is not treated as an error: the result is empty
                if (!blogResponse.getError().getCode().equals("BLG-1001")) {
                    throw new SAPIException(blogResponse.getError().getCode(), blogResponse.getError().getMessage());
                }
                else return null;
            }

            return blogResponse.getData();
        }).subscribeOn(Schedulers.io());
    }

    private Observable<BlogPostCursorList> fetchBlogPosts() {
        //getting blogposts from endpoint
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "getting blogpost from server");
            BaseApiWrapper<BlogPostsWrapper> blogPostResponse = this.blogApi.getBlogPost();
            if (blogPostResponse.getError() != null || blogPostResponse.getData() == null) {
                throw new SAPIException(blogPostResponse.getError().getCode(), blogPostResponse.getError().getMessage());
            }
            // The cursor comes from the top-level response wrapper, not from the posts payload.
            // Passing it to getBlogPost(String) requests the following page.
            return new BlogPostCursorList(blogPostResponse.getData().getBlogPosts(), blogPostResponse.getCursor());
        }).subscribeOn(Schedulers.io());
    }


    @Override
    public Maybe<BlogWrapper> getBlogWrappers() {
        //returning blogwrapper
        return fetchBlog();
    }

    @Override
    public Observable<BlogPostCursorList> getBlogPost() {
        // This overload fetches the first page, because no cursor is sent.
        return fetchBlogPosts();
    }

    @Override
    public Observable<List<Item>> getBlogPostItems(Long blogItemId) {
        return fetchBlogPostItems(blogItemId);
    }

    @Override
    public Observable<Blog> saveBlog(Blog blog) {
        return uploadBlog(blog);
    }

    @Override
    public Observable<BlogPostCursorList> getBlogPost(String cursor) {
        // The cursor is normally one taken from an earlier BlogPostCursorList.
        return fetchBlogPostsFrom(cursor);
    }


    private Observable<BlogPost> uploadBlogPost(BlogPost blogPost) {
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "save blog from server");
            BaseApiWrapper<BlogPost> blogPostResponse = this.blogApi.saveBlogPost(blogPost);

            if (blogPostResponse.getError() != null || blogPostResponse.getData() == null) {
                throw new SAPIException(blogPostResponse.getError().getCode(), blogPostResponse.getError().getMessage());
            }

            return blogPostResponse.getData();
        }).subscribeOn(Schedulers.io());
    }


    @Override
    public Observable<BlogPost> saveBlogPost(BlogPost blogPost) {
         // The post the server returns is emitted, not the argument that was passed in.
         return uploadBlogPost(blogPost);
    }

    @Override
    public Observable<List<Long>> deleteBlogPosts(List<Long> blogIds) {
         // map keeps only the id list from the response wrapper, so subscribers receive a plain
         // List of Long.
         return requestBlogPostsDeletion(blogIds).map(BlogPostItemsIdsWrapper::getIds);
    }

    /**
     * This has the same error handling as the other calls. The data is the id wrapper that
     * deleteBlogPosts unwraps.
     */
    private Observable<BlogPostItemsIdsWrapper> requestBlogPostsDeletion(List<Long> blogIds) {
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "save blog from server");
            BaseApiWrapper<BlogPostItemsIdsWrapper> blogPostItemIdsResponse = this.blogApi.deleteBlogPost(blogIds);

            if (blogPostItemIdsResponse.getError() != null || blogPostItemIdsResponse.getData() == null) {
                throw new SAPIException(blogPostItemIdsResponse.getError().getCode(), blogPostItemIdsResponse.getError().getMessage());
            }

            return blogPostItemIdsResponse.getData();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * getBlogPostItems delegates here. Only the item list inside the response data is emitted.
     */
    public Observable<List<Item>> fetchBlogPostItems(Long blogItemId) {
        //getting blogposts items from endpoint
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "getting blogpostitems from server");
            BaseApiWrapper<BlogPostPostItemsWrapper> blogPostItemsResponse = this.blogApi.getBlogPostItems(blogItemId);
            if (blogPostItemsResponse.getError() != null || blogPostItemsResponse.getData() == null) {
                throw new SAPIException(blogPostItemsResponse.getError().getCode(), blogPostItemsResponse.getError().getMessage());
            }
            return blogPostItemsResponse.getData().getItems();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same as the unkeyed fetch but from the given cursor; errors propagate as SAPIException.
     */
    private Observable<BlogPostCursorList> fetchBlogPostsFrom(String cursor) {
        //getting blogposts from endpoint
        return Observable.fromCallable(() -> {
            AppLogger.debug("BlogRepository", () -> "getting blogpost from server");
            BaseApiWrapper<BlogPostsWrapper> blogPostResponse = this.blogApi.getBlogPost(cursor);
            if (blogPostResponse.getError() != null || blogPostResponse.getData() == null) {
                throw new SAPIException(blogPostResponse.getError().getCode(), blogPostResponse.getError().getMessage());
            }
            // Returning the cursor from this response lets callers chain calls to move through
            // further pages.
            return new BlogPostCursorList(blogPostResponse.getData().getBlogPosts(), blogPostResponse.getCursor());
        }).subscribeOn(Schedulers.io());
    }
}
