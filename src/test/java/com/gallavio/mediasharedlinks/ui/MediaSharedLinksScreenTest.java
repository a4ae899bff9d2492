/*
 * Runs MediaSharedLinksScreen against a signed-in TestSapiServer whose canned answers are keyed by
 * request path and query. The first test serves one link, waits until the list shows one row, taps
 * it, and checks that the media list screen is started next. The second test loads the links, then
 * swaps RxJava's io scheduler for a TestScheduler that is never advanced, so the reload started by
 * pause and resume never completes, and checks that the list stays visible meanwhile.
 */
package com.gallavio.mediasharedlinks.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.folders.TestSapiServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The shared links screen: it lists the user's media links from the server, and a tap opens the link's items. */
@RunWith(RobolectricTestRunner.class)
public class MediaSharedLinksScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void linksAreListedAndOpenTheirItems() {
        // One link with id 55, three media and a picture as cover, so the adapter should hold
        // exactly one row.
        server.answers.put("/sapi/media/set?list-media-sets", "{\"success\":\"true\",\"data\":{\"links\":[{\"id\":55,"
                + "\"creationdate\":1600000000000,\"from\":1600000000000,\"to\":1600500000000,\"numberofmedia\":3,"
                + "\"cover\":{\"id\":31,\"name\":\"beach.jpg\",\"type\":\"picture\"},\"url\":\"http://localhost/l/55\"}]}}");
        MediaSharedLinksScreen screen = Robolectric.buildActivity(MediaSharedLinksScreen.class,
                MediaSharedLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView list = screen.findViewById(R.id.shared_links_recyclerview);
        // Waits for a laid-out child as well as the adapter, because the click below needs a row
        // view.
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Compared by class name string, so the test does not need a reference to the target
        // screen's class.
        assertEquals("com.gallavio.media.ui.MediaListScreen", next.getComponent().getClassName());
    }

    @Test
    public void linksStayShownWhileTheyAreLoadedAgain() {
        server.answers.put("/sapi/media/set?list-media-sets", "{\"success\":\"true\",\"data\":{\"links\":[{\"id\":55,"
                + "\"creationdate\":1600000000000,\"from\":1600000000000,\"to\":1600500000000,\"numberofmedia\":3,"
                + "\"cover\":{\"id\":31,\"name\":\"beach.jpg\",\"type\":\"picture\"},\"url\":\"http://localhost/l/55\"}]}}");
        ActivityController<MediaSharedLinksScreen> screen = Robolectric.buildActivity(MediaSharedLinksScreen.class,
                MediaSharedLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).setup();
        RecyclerView list = screen.get().findViewById(R.id.shared_links_recyclerview);
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

        // The user comes back to the screen, which asks for its links again; the answer is still on its way.
        TestScheduler network = new TestScheduler();
        // Work scheduled on Schedulers.io() from here on goes to the TestScheduler, which is never
        // advanced, so the reload stays pending.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> network);
        try {
            screen.pause().resume();
            ShadowLooper.idleMainLooper();
        } finally {
            // Resetting in finally restores the normal io scheduler for later tests even if pause
            // or resume throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }

        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
