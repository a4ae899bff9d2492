/*
 * Schedules the feature hint work directly, with the clock at noon and the trigger type set to
 * ENABLE_FACE_CONSENT. It runs the work once through HeldWork and checks that notification 12
 * carries the blog title as its text. Sending that notification's content intent must start
 * MainBlogActivity. holdAtNoon must come before scheduling, so the work is held and the clock is
 * set when it runs.
 */
package com.gallavio.android.work.featurehint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.folders.TestSapiServer;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The feature hints' round: after the face hint comes the blog hint, whose notification opens the blog screen. */
@RunWith(RobolectricTestRunner.class)
public class FeatureHintWorkerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void theBlogHintPostsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Hints come in the day time: the device's clock reads noon.
        HeldWork.holdAtNoon(app);
        // Set before the work is scheduled and run, so that both see this server version.
        TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        Controller.getInstance().getConfiguration().setNotificationTriggerType(NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT);
        // As the app's start schedules the hints (AppInitializer).
        FeatureHintWorker.schedule(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("FeatureHintWorker").get();
        // The work is unique under this name, so scheduling it once leaves a single entry.
        assertEquals(1, work.size());

        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work.get(0)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestSapiServer.waitFor(() -> shadowOf(notifications).getNotification(12) != null);
        Notification hint = shadowOf(notifications).getNotification(12);
        // String.valueOf turns the CharSequence into a String for the comparison, and a missing
        // text into "null", so the assertion fails instead of throwing.
        assertEquals(app.getString(R.string.blog_notification_invitation_create_blog_title), String.valueOf(hint.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // A tap opens the blog screen.
        hint.contentIntent.send();
        // Runs whatever sending the intent posted to the main looper before the started activity
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("com.gallavio.ui.blog.listpost.MainBlogActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
