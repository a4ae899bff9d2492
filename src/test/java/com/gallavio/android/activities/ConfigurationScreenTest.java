/*
 * Checks the settings menu against a local test server whose features call answers with an empty
 * list. A user is signed in, the configuration screen is opened from its screen intent, and the
 * test waits until the list has an adapter, because the pages are worked out off the main thread.
 * It then lays the list out so its rows exist and reads the first non-empty text of each row. It
 * expects exactly three titles in that order. Clicking two of the rows must start the settings
 * screen and then the about screen.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The settings menu: it lists its pages, and its entries open the settings and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreenTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void listsThePagesAndOpensSettingsAndAbout() {
        // The pages follow the user's features, which the server lists.
        server.answer("/sapi/features", 200, "{\"data\":{\"features\":[]}}");
        // The user is signed in with the test server's address, so the feature list the screen
        // asks for can come from the answer set up above.
        SignedInUser.signIn(server.url());
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
        AndroidConfigurationScreen screen = Robolectric.buildActivity(AndroidConfigurationScreen.class, intent).setup().get();
        // The list is taken as the first child of the content view; the cast throws
        // ClassCastException if the layout puts anything else there.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The pages are worked out off the main thread.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep();
        }
        // Robolectric does not lay views out by itself. An exact 480 by 2000 measure and layout
        // makes the RecyclerView attach rows, so getChildCount sees the pages.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(textOf(list.getChildAt(i)));
        }
        // An empty feature list still yields three pages, and the comparison depends on their
        // order.
        assertEquals(Arrays.asList("Contacts", "Settings", "About"), titles);

        // Activities started during setup are dropped, so the next read returns the one the click
        // starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Titles were read in child order, so a title's index in the list is also its row's child
        // index.
        list.getChildAt(titles.indexOf("Settings")).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidSettingsScreen.class.getName(), next.getComponent().getClassName());

        // getNextStartedActivity takes each intent off a queue, so the settings intent has already
        // been consumed and no second clear is needed before this click.
        list.getChildAt(titles.indexOf("About")).performClick();
        ShadowLooper.idleMainLooper();
        next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Restores the interrupt flag instead of dropping it; the polling loop simply goes on to its
     * next round.
     */
    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Searches depth-first in child order and returns the first TextView with non-empty text, or
     * null when there is none. For example, a row holding an empty label and then a "Settings"
     * label yields "Settings".
     */
    private static String textOf(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
