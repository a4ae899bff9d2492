/*
 * Tests the name prompt in front of joining a family. A signed-in user whose profile has no names
 * asks to join from a settings screen. The join callback must not run; instead the edit-profile
 * screen is started for a result. Confirming with empty fields sends nothing and shows an error on
 * the screen, while confirming with both names sends one update, stores the names and finishes
 * with RESULT_OK. Feeding that result back to the caller runs the join callback. A second request
 * then runs its callback at once, because the stored profile now has names.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.google.android.material.textfield.TextInputLayout;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.folders.TestSapiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Introduce yourself: a user without a name is asked for one before joining a family, an empty name is refused, and the join goes on once the name is saved; a user with a name goes straight on. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceYourselfEditProfileActivityTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void asksANamelessUserForANameBeforeTheAction() throws Exception {
        // The update call is answered with empty data.
        server.answer("/sapi/profile/generic", 200, "{\"data\":{}}");
        Configuration configuration = SignedInUser.signIn(server.url());
        // The stored profile has a user id but no first or last name, which makes the user count
        // as nameless.
        configuration.setProfileJson("{data:{user:{generic:{userid:\"alice\"}, phones:[]}}}");
        configuration.save();
        // A real settings screen acts as the caller, so it can start the editor for a result and
        // later receive that result.
        Intent callerIntent = ScreenTestSupport.screenIntent(Controller.ScreenID.SETTINGS_SCREEN_ID);
        AndroidSettingsScreen caller = Robolectric.buildActivity(AndroidSettingsScreen.class, callerIntent).setup().get();

        AtomicBoolean joined = new AtomicBoolean();
        // Request code 7; the callback may only run once the user has a name, so it must still be
        // unset right after show.
        IntroduceYourselfUtil.create().show(caller, 7, () -> joined.set(true), IntroduceYourselfUtil.joinFamilyParams());
        assertFalse(joined.get());
        ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(IntroduceYourselfEditProfileActivity.class.getName(), request.intent.getComponent().getClassName());

        // The editor is built from the very intent the caller started, so it gets the
        // join-specific title checked below.
        IntroduceYourselfEditProfileActivity screen = Robolectric.buildActivity(IntroduceYourselfEditProfileActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Introduce yourself to join the family", screen.getTitle().toString());
        // Fields are collected in layout order, so the first two EditTexts are taken to be the
        // first-name and last-name fields.
        List<EditText> fields = new ArrayList<>();
        collectFields(screen.getWindow().getDecorView(), fields);
        assertEquals("First name", fields.get(0).getHint().toString());
        assertEquals("Last name", fields.get(1).getHint().toString());
        // Empty names are refused: nothing is sent and the screen stays.
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm));
        ShadowLooper.idleMainLooper();
        assertEquals("[]", server.requests.toString());
        assertFalse(screen.isFinishing());
        // The error sits on the TextInputLayout two parents above the last-name field, not on the
        // EditText itself.
        assertEquals("Please enter your first and last name.", ((TextInputLayout) fields.get(1).getParent().getParent()).getError().toString());
        fields.get(0).setText("Alice");
        fields.get(1).setText("Liddell");
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm));
        // Polls at most 50 rounds until the stored profile model shows the new last name, which
        // marks the end of the save.
        for (int i = 0; i < 50 && !"Liddell".equals(configuration.getProfileModel().getLastName()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One update request carrying both names under the user's generic profile.
        assertEquals("[/sapi/profile/generic?update {\"data\":{\"user\":{\"generic\":{\"lastname\":\"Liddell\",\"firstname\":\"Alice\"}}}}]", server.requests.toString());
        assertEquals("Alice", configuration.getProfileModel().getFirstName());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());

        // Back on the calling screen, the join goes on.
        Shadows.shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(joined.get());

        // Now that the user has a name, the next action goes straight on.
        AtomicBoolean again = new AtomicBoolean();
        // Request code 8. The profile now has names, so the callback must run inside show and no
        // editor may be started.
        IntroduceYourselfUtil.create().show(caller, 8, () -> again.set(true), IntroduceYourselfUtil.joinFamilyParams());
        assertTrue(again.get());
        assertNull(Shadows.shadowOf(caller).getNextStartedActivityForResult());
    }

    /**
     * Pre-order depth-first walk: a parent is checked before its children, so the collected fields
     * follow layout order.
     */
    private static void collectFields(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
