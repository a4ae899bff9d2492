/*
 * Wraps a lower-level blog store and turns its calls into RxJava streams for reading and saving
 * the single blog and its posts. Several methods defer their work with fromCallable and block
 * inside on the store's Observable or Maybe results, so that work runs on whichever thread
 * subscribes. getBlogWrappers yields at most one wrapper, and an empty Maybe means no blog exists
 * yet. In that case savePost and saveBlog create the blog, getBlogUrl fails, and getBlogState
 * completes empty.
 */
package app.blog;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.media.model.Item;

import app.blog.view.BlogSnapshot;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlogRepository {

    private com.gallavio.dal.BlogRepository blogStore;

    public BlogRepository(com.gallavio.dal.BlogRepository blogStore) {
        this.blogStore = blogStore;
    }

    /**
     * Passes the ids of the given posts to the blog store.
     *
     * @param posts the posts
     * @return the given posts
     */
    public Observable<List<BlogPost>> deletePosts(final List<BlogPost> posts) {

        // Collects the post ids in list order and blocks until the store's delete finishes; the
        // emitted list is the same input posts.
        return Observable.fromCallable(
                () -> {
                    ArrayList<Long> localpostsIds = new ArrayList<Long>();
                    for (BlogPost post : posts) {
                        localpostsIds.add(post.getId());
                    }
                    List<Long> failedDeletions = blogStore
                            .deleteBlogPosts(localpostsIds).blockingSingle();
                    return posts;
                }
        );
    }

    public Observable<String> getBlogUrl() {
        return Observable.fromCallable(
                () -> {
                    // With no stored blog, the thrown exception reaches subscribers as onError.
                    if (blogStore.getBlogWrappers().isEmpty().blockingGet()) {
                        throw new Exception("Cannot get blog url because Blog does not exist");
                    } else {
                        Blog blog = blogStore.getBlogWrappers().blockingGet().getBlog();
                        // A private blog is made public and saved first, and the URL is read from
                        // the saved result rather than from the local object.
                        if (!blog.isPublic()) {
                            blog.setPublic(true);
                            Blog updatedBlog = blogStore.saveBlog(blog).blockingSingle();
                            return updatedBlog.getUrl();
                        } else {
                            return blog.getUrl();
                        }
                    }
                }
        );
    }

    public Maybe<Boolean> hasBlog() {
        // Emits true when the wrapper is present; a missing blog leaves the Maybe empty rather
        // than emitting false.
        return blogStore.getBlogWrappers().flatMap(
                blogWrap -> {
                    if (blogWrap != null) {
                        return Maybe.just(true);
                    } else {
                        return Maybe.empty();
                    }
                }
        );

    }

    public Observable<BlogPostCursorList> getPostPage(String cursor) {
        return blogStore.getBlogPost(cursor);
    }

    public Observable<BlogPost> savePost(BlogPost blogPost) {
        // Runs at call time, not at subscription: the existence check and any blog creation block
        // the calling thread before the save Observable is returned.
        if (blogStore.getBlogWrappers().isEmpty().blockingGet()) {
            // auto-create Blog if it does not exist
            saveBlog(Blog.createNewBlog()).blockingSingle();
        }
        return blogStore.saveBlogPost(blogPost);
    }

    public Observable<BlogPostCursorList> getBlogPosts() {
        return blogStore.getBlogPost();
    }

    public Observable<Blog> saveBlog(Blog blog) {
        return Observable.fromCallable(
                () -> {
                    Maybe<BlogWrapper> nullableBlog = blogStore.getBlogWrappers();
                    if (nullableBlog.isEmpty().blockingGet()) {
                        // It was not previously existing
                        return blogStore.saveBlog(blog).blockingSingle();
                    } else {
                        // Partially update: only non-null fields override
                        // the stored ones
                        BlogWrapper blogWrap = nullableBlog.blockingGet();
                        Blog storedBlog = blogWrap.getBlog();
                        // Example: a blog with only its name set renames the stored blog and
                        // leaves the stored tagline, cover id and public flag as they were.
                        if (blog.getName() != null) {
                            storedBlog.setName(blog.getName());
                        }
                        if (blog.getTagline() != null) {
                            storedBlog.setTagLine(blog.getTagline());
                        }
                        if (blog.getCoverid() != null) {
                            storedBlog.setCoverid(blog.getCoverid());
                        }
                        if (blog.isPublic() != null) {
                            storedBlog.setPublic(blog.isPublic());
                        }
                        return blogStore.saveBlog(storedBlog).blockingSingle();
                    }
                }
        );
    }

    public Maybe<BlogSnapshot> getBlogState() {
        // Fallback page with no posts and a null cursor, used whenever loading the posts throws.
        BlogPostCursorList strictlyEmptyList = new BlogPostCursorList(Collections.emptyList(), null);
        Maybe<BlogPostCursorList> postsObs = Maybe.fromCallable(
                () -> {
                    try {
                        return blogStore.getBlogPost().blockingSingle();
                    } catch (Exception e) {
                        return strictlyEmptyList;
                    }
                }
        );


        // Completes empty when the store has no blog wrapper, since zip needs a value from each
        // source, while a failed post load never fails the result. Subscribing on the io scheduler
        // keeps the blocking post read off the caller's thread.
        return Maybe.zip(
                blogStore.getBlogWrappers(),
                postsObs,
                (nullableBlog, postList) -> {
                    return BlogSnapshot.create(
                            nullableBlog.getBlog(),
                            nullableBlog.getAuthorProfile(),
                            postList
                    );
                })
                .subscribeOn(Schedulers.io()
        );
    }

    public Observable<List<Item>> getPostItems(Long id) {
        return blogStore.getBlogPostItems(id);
    }
}
