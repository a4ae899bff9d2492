/*
 * Declares the blog endpoints as Retrofit calls. The action query parameter picks the operation on
 * each path. Save and delete send their payload as a BaseApiWrapper body, and the get calls return
 * wrapped data.
 */
package com.gallavio.blog.sapi;

import com.gallavio.blog.model.BlogPostIDsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.model.SingleBlogPostWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BlogSapi {

    @POST("/sapi/blog?action=save")
    Call<BaseApiWrapper<BlogWrapper>> saveBlog(@Body BaseApiWrapper<BlogWrapper> blogWrapper);

    @POST("/sapi/blog/post?action=save")
    Call<BaseApiWrapper<SingleBlogPostWrapper>> saveBlogPost(@Body BaseApiWrapper<SingleBlogPostWrapper> blogwrapper);

    @POST("/sapi/blog/post?action=delete")
    Call<BaseApiWrapper<String>> deleteBlogPost(@Body BaseApiWrapper<BlogPostIDsWrapper> blogPostIDsWrapper);

    @GET("/sapi/blog/post?action=get")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost();

    /**
     * Same path as the no-argument overload, with an added cursor query parameter that picks where
     * the listing starts.
     */
    @GET("/sapi/blog/post?action=get")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost(@Query("cursor") String cursor);

    /**
     * The post id goes in the postid query parameter.
     */
    @GET("/sapi/blog/post/items?action=get")
    Call<BaseApiWrapper<BlogPostPostItemsWrapper>> getBlogPostItems(@Query("postid") Long id);

    @GET("/sapi/blog?action=get")
    Call<BaseApiWrapper<BlogWrapper>> getBlog();

}
