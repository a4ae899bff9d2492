/*
 * Signs a user in through the login screen against the TestSapiServer rule, whose profile answer
 * lists no e-mail address. It then checks that exactly one unique work named
 * EmailInvitationNotificationWorker is enqueued and that running it posts notification 17 with the
 * no-email title. HeldWork.hold keeps WorkManager from running the work by itself, so HeldWork.run
 * executes it once, and release in @After undoes the hold.
 */
package com.gallavio.android.work.emailinvitation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The e-mail invitation: a log-in of a user without an e-mail address schedules it, and its work posts the notification that asks for one. */
@RunWith(RobolectricTestRunner.class)
public class EmailInvitationNotificationWorkerTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @After
    public void release() {
        // Clears the WorkManager delegate and puts back any time zone that holdAtNoon changed, so
        // the next test starts with a fresh WorkManager.
        HeldWork.release();
    }

    private static List<WorkInfo> invitation(Application app) throws Exception {
        // get() blocks until the query ends and yields an empty list while nothing is enqueued
        // under that name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("EmailInvitationNotificationWorker").get();
    }

    @Test
    public void aLoginWithoutAnEmailSchedulesTheInvitationWhichPostsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before the log-in, so that the work the log-in enqueues lands in the held
        // WorkManager and does not start by itself.
        HeldWork.hold(app);
        // The server knows no e-mail address of the user.
        server.answers.put("/sapi/profile?get", "{\"data\":{\"user\":{\"emails\":[],\"roles\":[],\"generic\":{\"userid\":\"alice\"}}}}");
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.LOGIN_SCREEN_ID)).setup().get();
        ((EditText) login.findViewById(R.id.account_server_entry)).setText(server.url());
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText("alice");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        // The work is enqueued after the click returns, so this waits for it.
        TestSapiServer.waitFor(() -> {
            try {
                return !invitation(app).isEmpty();
            } catch (Exception e) {
                // The condition cannot throw the checked exception that get() may throw, so that
                // exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        List<WorkInfo> scheduled = invitation(app);
        // The message lists the requests the server received, to show what the app asked when the
        // count is wrong.
        assertEquals(server.requests.toString(), 1, scheduled.size());

        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, scheduled.get(0)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification can be posted after the worker's result is ready, so this waits for it
        // before reading its title.
        TestSapiServer.waitFor(() -> shadowOf(notifications).getNotification(17) != null);
        assertEquals(app.getString(R.string.email_invitation_notification_title_no_email),
                shadowOf(notifications).getNotification(17).extras.getString(Notification.EXTRA_TITLE));
    }
}
