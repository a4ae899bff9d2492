/*
 * Opens the simple edit profile screen for a signed-in user whose stored profile holds the names
 * Alice and Liddell. The test finds the first-name field by its text, changes it to Alicia and
 * confirms through the menu. It then polls until the configuration's profile model shows the new
 * name. Finally it checks the single request the server got, the stored name, and that the screen
 * finished with RESULT_OK.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The profile edit screen: the user's new name is sent to the server, stored in the profile, and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SimpleEditProfileActivityTest {

    /**
     * A new server per test with no signed-in user; signIn below points the configuration at its
     * url.
     */
    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void savesTheNewName() throws Exception {
        // The update request is answered with empty data, an answer the test then treats as a
        // successful save.
        server.answer("/sapi/profile/generic", 200, "{\"data\":{}}");
        Configuration configuration = SignedInUser.signIn(server.url());
        // The stored profile supplies the fields' first texts, which is what findField searches
        // for below.
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\",userid:\"alice\"}, phones:[]}}}");
        configuration.save();

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
        SimpleEditProfileActivity screen = Robolectric.buildActivity(SimpleEditProfileActivity.class, intent).setup().get();
        // Idling lets the screen fill its fields from the profile before they are searched.
        ShadowLooper.idleMainLooper();

        // The field is found by its current text rather than by an id, so the search works on
        // whatever layout holds it.
        EditText firstName = findField(screen.getWindow().getDecorView(), "Alice");
        assertNotNull(firstName);
        firstName.setText("Alicia");
        // clickMenuItem returns false when no such menu item is present, so the assertion also
        // checks that the confirm item exists.
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm));
        // Polls at most 50 times, each idling the main looper 100 ms and sleeping 50 ms of real
        // time, about 2.5 s in all. This gives the server round trip on another thread time to
        // finish, and the loop stops early once the name is stored.
        for (int i = 0; i < 50 && !"Alicia".equals(configuration.getProfileModel().getFirstName()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The log holds exactly one request: an update with the changed first name and the
        // unchanged last name, without the user id.
        assertEquals("[/sapi/profile/generic?update {\"data\":{\"user\":{\"generic\":{\"lastname\":\"Liddell\",\"firstname\":\"Alicia\"}}}}]", server.requests.toString());
        assertEquals("Alicia", configuration.getProfileModel().getFirstName());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }

    /**
     * Depth-first search of the view tree: returns the first EditText, in child order, whose text
     * equals the given string, or null if no view matches.
     */
    private static EditText findField(View view, String text) {
        if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
