/*
 * Implements BlogApi on top of Retrofit services built by one ServiceFactory. Each method builds a
 * request body if it needs one, runs the call synchronously with execute(), and turns the Response
 * into a new BaseApiWrapper holding either data or an ErrorWrapper. A non-2xx status becomes an
 * error made from the HTTP status line, and a successful response without data passes on the
 * body's own error. getBlog and the no-argument getBlogPost log in and retry once when the body
 * carries a specific error code.
 */
package com.gallavio.blog.sapi;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostIDsWrapper;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.model.SingleBlogPostWrapper;
import com.gallavio.login.sapi.LoginSapi;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.ErrorWrapper;
import com.gallavio.sapi.client.ServiceFactory;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class BlogSapiClient implements BlogApi {

    /**
     * Both services come from the same factory; loginSapi is used by login() before a retry.
     */
    private final BlogSapi blogSapi;
    private final LoginSapi loginSapi;

    public BlogSapiClient(ServiceFactory serviceFactory) {
        blogSapi = serviceFactory.createService(BlogSapi.class);
        loginSapi = serviceFactory.createService(LoginSapi.class);
    }

    @Override
    public BaseApiWrapper<BlogWrapper> getBlog() throws IOException {

        Response<BaseApiWrapper<BlogWrapper>> baseApiWrapperResponse = blogSapi.getBlog().execute();
        // If the body reports error code BLG-1004, log in and send the same request again; this
        // happens once, and the retried response replaces the first one whatever it holds.
        if (baseApiWrapperResponse != null && baseApiWrapperResponse.body() != null
                && baseApiWrapperResponse.body().getError() != null
                && "BLG-1004".equals(baseApiWrapperResponse.body().getError().getCode())) {
            login();
            baseApiWrapperResponse = blogSapi.getBlog().execute();
        }

        // Checked in order: data present, then HTTP failure, then body error. The data is copied
        // into a fresh wrapper whose error is null.
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            BlogWrapper data = baseApiWrapperResponse.body().getData();
            return new BaseApiWrapper<>(data, null);

        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else if (baseApiWrapperResponse.body() != null && baseApiWrapperResponse.body().getError() != null) {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
        // Reached when the HTTP call succeeded but the body is missing or has neither data nor
        // error, so callers still get a non-null ErrorWrapper with empty code and message.
        ErrorWrapper errorWrapper = new ErrorWrapper();
        errorWrapper.setCode("");
        errorWrapper.setMessage("");
        return new BaseApiWrapper<>(null, errorWrapper);
    }


    /**
     * Runs the login call synchronously and discards its response; a failed login shows up only in
     * the retried request's result, while network failures surface as IOException.
     */
    protected void login() throws IOException {
        loginSapi.login().execute();
    }


    @Override
    public BaseApiWrapper<BlogPostsWrapper> getBlogPost() throws IOException {

        Response<BaseApiWrapper<BlogPostsWrapper>> baseApiWrapperResponse = blogSapi.getBlogPost().execute();
        // Same log-in-and-retry-once step as getBlog, but keyed on error code BLG-1001.
        if (baseApiWrapperResponse != null && baseApiWrapperResponse.body() != null
                && baseApiWrapperResponse.body().getError() != null
                && "BLG-1001".equals(baseApiWrapperResponse.body().getError().getCode())) {
            login();
            baseApiWrapperResponse = blogSapi.getBlogPost().execute();
        }

        return toBlogPostsWrapper(baseApiWrapperResponse);
    }

    @Override
    public BaseApiWrapper<BlogPostPostItemsWrapper> getBlogPostItems(Long id) throws IOException {
        // No login retry here; on success the items list is moved into a new
        // BlogPostPostItemsWrapper.
        Response<BaseApiWrapper<BlogPostPostItemsWrapper>> baseApiWrapperResponse = blogSapi.getBlogPostItems(id).execute();
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            BlogPostPostItemsWrapper blogPostItemsWrappers = new BlogPostPostItemsWrapper(baseApiWrapperResponse.body().getData().getItems());
            return new BaseApiWrapper<>(blogPostItemsWrappers, null);
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();

            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    /**
     * Shared by both getBlogPost overloads. On success it rebuilds BlogPostsWrapper from the post
     * list and copies the body's cursor onto the returned wrapper, so a caller can pass it to
     * getBlogPost(String).
     */
    private BaseApiWrapper<BlogPostsWrapper> toBlogPostsWrapper(Response<BaseApiWrapper<BlogPostsWrapper>> baseApiWrapperResponse) {
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            BlogPostsWrapper data = new BlogPostsWrapper(baseApiWrapperResponse.body().getData().getBlogPosts());
            BaseApiWrapper<BlogPostsWrapper> blogPostsWrapperBaseApiWrapper = new BaseApiWrapper<>(data, null);
            blogPostsWrapperBaseApiWrapper.setCursor(baseApiWrapperResponse.body().getCursor());
            return blogPostsWrapperBaseApiWrapper;
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }


    @Override
    public BaseApiWrapper<BlogPostsWrapper> getBlogPost(String cursor) throws IOException {

        // Unlike the no-argument overload, this path does not run the login retry.
        Response<BaseApiWrapper<BlogPostsWrapper>> baseApiWrapperResponse = blogSapi.getBlogPost(cursor).execute();

        return toBlogPostsWrapper(baseApiWrapperResponse);
    }


    /**
     * Builds an error from the HTTP status line: status 404 with reason "Not Found" gives code
     * "404" and message "Not Found". Takes a raw Response so every response type can share it.
     */
    private ErrorWrapper toErrorWrapper(Response baseApiWrapperResponse) {
        ErrorWrapper errorWrapper = new ErrorWrapper();
        errorWrapper.setCode(String.valueOf(baseApiWrapperResponse.code()));
        errorWrapper.setMessage(baseApiWrapperResponse.message());
        return errorWrapper;
    }

    @Override
    public BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException {

        // The Blog is nested in a BlogWrapper inside a BaseApiWrapper with no error, the body type
        // BlogSapi.saveBlog posts.
        BlogWrapper blogBlogWrapper = new BlogWrapper();
        blogBlogWrapper.setBlog(blog);
        BaseApiWrapper<BlogWrapper> blogWrapperBaseApiWrapper = new BaseApiWrapper<>(blogBlogWrapper, null);
        Response<BaseApiWrapper<BlogWrapper>> baseApiWrapperResponse = blogSapi.saveBlog(blogWrapperBaseApiWrapper).execute();
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            // Only the inner Blog is returned, unwrapped from the server's BlogWrapper.
            BlogWrapper data = baseApiWrapperResponse.body().getData();
            return new BaseApiWrapper<>(data.getBlog(), null);
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<BlogPost> saveBlogPost(BlogPost blogPost) throws IOException {

        // Same wrapping as saveBlog, with the post placed in a SingleBlogPostWrapper and the saved
        // post read back out of the response's wrapper.
        SingleBlogPostWrapper blogPostBlogPostWrapper = new SingleBlogPostWrapper();
        blogPostBlogPostWrapper.setBlogposts(blogPost);
        BaseApiWrapper<SingleBlogPostWrapper> blogPostBaseApiWrapper = new BaseApiWrapper<>(blogPostBlogPostWrapper, null);
        Response<BaseApiWrapper<SingleBlogPostWrapper>> baseApiWrapperResponse = blogSapi.saveBlogPost(blogPostBaseApiWrapper).execute();
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            SingleBlogPostWrapper data = baseApiWrapperResponse.body().getData();
            return new BaseApiWrapper<>(data.getBlogPost(), null);
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<BlogPostItemsIdsWrapper> deleteBlogPost(List<Long> id) throws IOException {
        // All ids go out as one batch in a BlogPostIDsWrapper.
        BlogPostIDsWrapper blogWrapper = new BlogPostIDsWrapper();
        blogWrapper.setBlogposts(id);
        BaseApiWrapper<BlogPostIDsWrapper> blogWrapperBaseApiWrapper = new BaseApiWrapper<>(blogWrapper, null);
        Response<BaseApiWrapper<String>> baseApiWrapperResponse = blogSapi.deleteBlogPost(blogWrapperBaseApiWrapper).execute();
        // The response has no data, so success comes from the body's success string through
        // Boolean.parseBoolean, true only for "true" in any case. The result echoes the requested
        // ids: sending [3, 7] returns [3, 7].
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                Boolean.parseBoolean(baseApiWrapperResponse.body().getSuccess())) {
            BlogPostItemsIdsWrapper data = new BlogPostItemsIdsWrapper(id);
            return new BaseApiWrapper<>(data, null);
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }
}
