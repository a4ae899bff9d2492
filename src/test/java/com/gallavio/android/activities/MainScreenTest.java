package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import bd.com.robi.mydrive.R;

import com.google.android.material.navigation.NavigationView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The main screen shell of a signed-in user: it opens with its bottom bar, its side menu shows the user's name and opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpensAndItsSideMenuOpensTheSettings() {
        Configuration configuration = SignedInUser.signIn();
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\",userid:\"alice\"}, phones:[]}}}");
        configuration.save();
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.HOME_SCREEN_ID);

        ActivityController<AndroidMainScreen> screen = Robolectric.buildActivity(AndroidMainScreen.class, intent).setup();
        AndroidMainScreen main = screen.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertNotNull(main.findViewById(R.id.bottom_navigation));
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The user opens the side menu and taps the settings; the screen opens once the menu has closed.
        main.handleMenuItem(android.R.id.home);
        settleDrawer(main);
        assertTrue(main.getDrawerLayout().isDrawerOpen(Gravity.START));
        assertEquals("Alice Liddell", ((TextView) main.findViewById(R.id.account_item_name)).getText().toString());
        NavigationView sideMenu = main.findViewById(R.id.slidingmenu_navigation_view);
        sideMenu.getMenu().performIdentifierAction(R.id.menuid_mainscreen_configuration, 0);
        settleDrawer(main);
        // The navigator starts the screens from the application context.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidConfigurationScreen.class.getName(), next.getComponent().getClassName());
        screen.pause().stop().destroy();
    }

    @Test
    public void thisDeviceNotificationRelaunchesTheScreenWithoutItsFlag() {
        SignedInUser.signIn();
        boolean[] relaunchFlagged = new boolean[1];
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent started) {
                relaunchFlagged[0] |= started.hasExtra("SECURE_STUFF");
                return null;
            }
        });
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.HOME_SCREEN_ID).putExtra("SECURE_STUFF", "thisdevice");
        ActivityController<AndroidMainScreen> screen = Robolectric.buildActivity(AndroidMainScreen.class, intent).setup();
        Intent relaunch = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidMainScreen.class.getName(), relaunch.getComponent().getClassName());
        // A relaunch that still carries the flag would relaunch again on its own resume, without end.
        assertFalse(relaunchFlagged[0]);
        screen.pause().stop().destroy();
    }

    /** Runs the frames of the side menu's slide, which a device runs as it draws the screen. */
    static void settleDrawer(AndroidMainScreen main) {
        for (int frame = 0; frame < 120; frame++) {
            main.getDrawerLayout().computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }
}
