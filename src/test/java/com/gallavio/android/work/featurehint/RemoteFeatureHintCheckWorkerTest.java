package com.gallavio.android.work.featurehint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.work.HeldWork;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * The remote feature hint check, run as the app schedules it, reads the hint that the cloud
 * server's stand-in, started as the README starts it, holds from its start at the app's hint
 * address (the blog's, this week) and posts its notification, once: the next check finds the
 * same hint and shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFeatureHintCheckWorkerTest {

    @Rule
    public final CloudServerRule cloud = CloudServerRule.atTheAppsAddress();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void theCheckReadsTheHintOfTheStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The check runs in the day time: the device's clock reads noon.
        HeldWork.holdAtNoon(app);
        cloud.signIn(Store.USER, Store.PASSWORD);
        // As the app's start schedules it (AppInitializer).
        RemoteFeatureHintCheckWorker.schedule(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RemoteFeatureHintCheckWorker").get();

        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work.get(0)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(ScreenTestSupport.waitFor(() -> shadowOf(notifications).getNotification(12) != null));
        Notification hint = shadowOf(notifications).getNotification(12);
        assertEquals(app.getString(R.string.blog_notification_invitation_create_blog_title), String.valueOf(hint.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The user opens the hint; the next check reads the same hint and shows it no more (its
        // chain runs in the check's own thread here, so it has ended when the check has).
        notifications.cancel(12);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work.get(0)));
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(12));
    }
}
