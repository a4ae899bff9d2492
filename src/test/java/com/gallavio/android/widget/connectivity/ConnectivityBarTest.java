/*
 * Checks with Robolectric that a connectivity warning on the main screen, once closed with its
 * close button, shows again after the network comes back and is then lost. setConnected switches
 * the shadow ConnectivityManager's active network and makes NetworkStatusObserver re-read it.
 * awaitCloseButton polls the window for a visible close button, and settle lets background work
 * and the main looper move on between polls.
 */
package com.gallavio.android.widget.connectivity;

import static org.junit.Assert.assertNotNull;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.activities.SignedInUser;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.NetworkStatusObserver;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen's connectivity bar: a warning that the user closed shows again once the connection has come back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityBarTest {

    @Test
    public void aClosedWarningShowsAgainAfterTheConnectionCameBack() {
        SignedInUser.signIn();
        // The device is offline before the screen is built, so the warning is expected as soon as
        // the screen comes up.
        setConnected(false);
        ActivityController<AndroidMainScreen> screen = Robolectric.buildActivity(AndroidMainScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.HOME_SCREEN_ID)).setup();
        // Passing null as the view to skip accepts any visible close button.
        View close = awaitCloseButton(screen.get(), null);
        assertNotNull("no warning while offline", close);
        close.performClick();
        setConnected(true);
        // Five settle rounds give about half a second of sleep plus main-looper time, so the
        // connected state is taken in before the connection drops again.
        for (int i = 0; i < 5; i++) {
            settle();
        }
        setConnected(false);
        // Passing the first close button skips it, so this only passes if a different visible
        // close button appears; a leftover view from the closed warning does not count.
        assertNotNull("no warning when the connection was lost again", awaitCloseButton(screen.get(), close));
        screen.pause().stop().destroy();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network info means the device has no active network.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The observer is told to re-read the state at once rather than wait for its own check.
        NetworkStatusObserver.getInstance().refresh();
    }

    /** The close button of a warning that the screen shows, other than the given one, waiting up to 3 s. */
    private static View awaitCloseButton(AndroidMainScreen main, View other) {
        // Thirty rounds of settle, each sleeping 100 ms and idling the main looper for 100 ms,
        // come to about 3 s before this gives up and returns null.
        for (int i = 0; i < 30; i++) {
            settle();
            View close = main.getWindow().getDecorView().findViewById(R.id.crouton_close_btn);
            // isShown also needs every ancestor to be visible and the view to be attached to a
            // window, so a hidden or detached warning is skipped.
            if (close != null && close != other && close.isShown()) {
                return close;
            }
        }
        return null;
    }

    /** The bar takes the states on a background thread and shows its warnings on the main one. */
    private static void settle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        // Runs the main looper's tasks that fall due within the next 100 ms of its clock.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
