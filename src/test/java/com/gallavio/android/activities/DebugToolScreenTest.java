/*
 * Signs a user in and opens the debug tool, then finds the simulated-logout option by scanning the
 * list adapter's labels and clicks it. Afterwards the kept configuration must have a credential
 * check pending and a different username, and the login screen must be the next started activity.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The debug tool: it lists its options, and its simulated logout for invalid credentials signs the user out to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolScreenTest {

    @Test
    public void simulatedLogoutSignsTheUserOut() {
        // The returned configuration is kept so its state can be read after the click.
        Configuration configuration = SignedInUser.signIn();
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.DEBUG_TOOL_ID);
        AndroidDebugToolScreen screen = Robolectric.buildActivity(AndroidDebugToolScreen.class, intent).setup().get();

        ListView options = screen.findViewById(R.id.actdebugtool_list);
        // -1 marks not found. The loop keeps the last matching index, and the assertion below also
        // requires the option not to be the first entry.
        int logout = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if ("Simulate logout invalid credentials".equals(options.getAdapter().getItem(i).toString())) {
                logout = i;
            }
        }
        assertTrue(logout > 0);
        assertFalse(configuration.isCredCheckPending());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The click passes no view and uses the index as both the position and the id.
        options.performItemClick(null, logout, logout);
        // A second of main-looper time lets the posted logout and screen change run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(configuration.isCredCheckPending());
        assertNotEquals("alice", configuration.getUsername());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
    }
}
