/*
 * Holds one read of the blog, its author profile and a page of posts, built only through create
 * and exposed through getters.
 */
package app.blog.view;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogAuthorProfile;
import com.gallavio.blog.model.BlogPostCursorList;

public class BlogSnapshot {

    private Blog blog;
    private BlogPostCursorList postList;
    private BlogAuthorProfile authorProfile;

    /**
     * Shared snapshot whose blog, author profile and post list are all null.
     */
    public static BlogSnapshot EMPTY =
            create(null, null, null);

    /**
     * Arguments are stored exactly as given, with no null checks.
     */
    private BlogSnapshot(Blog blog, BlogAuthorProfile authorProfile, BlogPostCursorList postList) {
        this.blog = blog;
        this.authorProfile = authorProfile;
        this.postList = postList;
    }

    public static BlogSnapshot create(Blog blog, BlogAuthorProfile authorProfile,
                                      BlogPostCursorList postList) {
        return new BlogSnapshot(blog, authorProfile, postList);
    }

    public Blog getBlog() {
        return blog;
    }

    public BlogPostCursorList getPostList() {
        return postList;
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }

}
