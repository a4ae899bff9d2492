/*
 * Opens MainBlogActivity on the blog screen against the signed-in test server, with blog and post
 * answers set for the get action, and waits for the post list to fill. The user's stored picture
 * is cleared first, through reflection on the controller's shared Configuration.
 */
package com.gallavio.ui.blog.listpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user's blog: the screen shows the blog and the posts that the server lists, also for a user who has no picture. */
@RunWith(RobolectricTestRunner.class)
public class MainBlogActivityTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void listsThePostsOfAUserWithoutAPicture() throws Exception {
        // A new install stores no picture of the user.
        java.lang.reflect.Field picture = Configuration.class.getDeclaredField("userPicture");
        // setAccessible lets the write through whatever the field's declared visibility is.
        picture.setAccessible(true);
        // The null is set on the shared Configuration and is not restored here.
        picture.set(Controller.getInstance().getConfiguration(), null);
        server.answer("/sapi/blog?get", 200, "{\"data\":{\"blog\":{\"name\":\"Travels\",\"tagline\":\"Far away\",\"url\":\"http://localhost/travels\",\"public\":true}}}");
        server.answer("/sapi/blog/post?get", 200, "{\"data\":{\"blogposts\":[{\"id\":1,\"description\":\"Rome\"},"
                + "{\"id\":2,\"description\":\"Paris\"}]}}");

        MainBlogActivity blog = Robolectric.buildActivity(MainBlogActivity.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.BLOG_SCREEN)).setup().get();

        RecyclerView posts = ScreenTestSupport.findView(blog.getWindow().getDecorView(), RecyclerView.class);
        // waitFor polls because the list may fill after setup; 2 is the number of posts in the
        // answer, Rome and Paris.
        assertTrue(ScreenTestSupport.waitFor(() -> posts.getAdapter().getItemCount() == 2));
        // The expected title is the blog's name from the answer.
        assertEquals("Travels", String.valueOf(blog.getTitle()));
    }
}
