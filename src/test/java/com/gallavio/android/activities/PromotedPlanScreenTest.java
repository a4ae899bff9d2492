/*
 * Serves two plans from a test server, signs in against its url and syncs the plans into the
 * repository before the promoted-plan screen opens. The screen is polled until its container is
 * visible, then its title and description must come from the plan with business value 5, not the
 * one with 1. Its confirm button must start the account settings screen with tab id 1.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The promoted plan: the plan of the highest business value that the server offers is presented, and its button leads to the account's storage and plans. */
@RunWith(RobolectricTestRunner.class)
public class PromotedPlanScreenTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void presentsThePromotedPlan() throws Exception {
        // Each answer is keyed by path; the plans list gives "free" a businessvalue of 1 and
        // "premium" 5, so the expected texts below are premium's displayname and description.
        server.answer("/sapi/features", 200, "{\"data\":{\"features\":[]}}")
                .answer("/sapi/subscription/plan", 200, "{\"data\":{\"plans\":["
                        + "{\"name\":\"free\",\"displayname\":\"Free 5 GB\",\"description\":\"Free\",\"activateable\":true,\"businessvalue\":1,\"messagecode\":\"NA-000\"},"
                        + "{\"name\":\"premium\",\"displayname\":\"Premium 100 GB\",\"description\":\"All your photos, safe\",\"activateable\":true,\"businessvalue\":5}]}}");
        SignedInUser.signIn(server.url());
        // As the main screen does when it opens.
        new PlansRepository().syncPlansFromServer().blockingAwait();

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        AndroidPromotedPlanScreen screen = Robolectric.buildActivity(AndroidPromotedPlanScreen.class, intent).setup().get();
        View container = screen.findViewById(R.id.promoted_plan_container);
        // Up to 50 rounds of a 100 ms looper idle and a 50 ms sleep, since the container is shown
        // only after work off the main thread has finished.
        for (int i = 0; i < 50 && container.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, container.getVisibility());
        // The title is "Upgrade MyDrive to " followed by the chosen plan's displayname.
        assertEquals("Upgrade MyDrive to Premium 100 GB", screen.getTitle().toString());
        assertEquals("All your photos, safe", ((TextView) screen.findViewById(R.id.promoted_plan_description)).getText().toString());

        // Dropping the activities started while the screen opened makes the next one read below
        // the one the button starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Without a plan store in this build, the storage tab of the account shows the plans.
        assertEquals(AndroidAccountSettingsScreen.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing TABID extra fail this check instead of passing by chance.
        assertEquals(1, next.getIntExtra("TABID", -1));
    }
}
