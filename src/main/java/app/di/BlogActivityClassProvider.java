/*
 * Supplies MainBlogActivity as the activity class for any caller of this provider.
 */
package app.di;

import com.gallavio.ui.blog.listpost.MainBlogActivity;

public class BlogActivityClassProvider extends ActivityClassProvider {
    @Override
    public Class getActivityClass() {
        return MainBlogActivity.class;
    }
}
