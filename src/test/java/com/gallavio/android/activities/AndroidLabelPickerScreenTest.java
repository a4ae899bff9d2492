/*
 * Two tests of the album picker. Each signs in, scans and uploads one camera picture as 1001,
 * stores albums linked to it, and starts the picker with the extras a caller passes. The first
 * taps the "Holiday" row and reads the result intent: code OK, the album's label, and the
 * items-to-add list echoed back unchanged. The second passes one album's id as the excluded label
 * and checks that only the other album is listed.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Adding items to an album: the album picker lists the albums and gives back the one the user taps. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLabelPickerScreenTest {

    /**
     * Each test starts from a fresh app that is signed out.
     */
    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void tappedAlbumIsGivenBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        // The last argument, 1001, is the id the picture was just marked uploaded with, tying the
        // album to that picture.
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001);

        // The screen class is resolved through the UI state's screen id, so the test also checks
        // that this id maps to the picker.
        Intent intent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.LABEL_PICKER_SCREEN_ID));
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        // -1 matches no stored album, so Holiday stays in the list and can be tapped.
        intent.putExtra("EXTRA_EXCLUDED_LABEL_ID", -1L);
        // The caller's items must come back untouched in the result; this is checked by the last
        // assertion.
        intent.putExtra("PARAM_ITEMS_TO_ADD", new ArrayList<>(Arrays.asList("1")));
        AndroidLabelPickerScreen screen = Robolectric.buildActivity(AndroidLabelPickerScreen.class, intent).setup().get();

        TextView[] row = new TextView[1];
        // A one-element array lets the lambda keep the row it found, because captured locals must
        // be effectively final. Rows load asynchronously, so the search is polled.
        assertTrue(ScreenTestSupport.waitFor(() -> (row[0] = ScreenTestSupport.findText(screen.getWindow().getDecorView(), "Holiday")) != null));
        ScreenTestSupport.tap(row[0]);

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The label comes back as a Serializable extra, a separate object, so it is compared by id
        // and not by reference.
        Label picked = (Label) shadow.getResultIntent().getSerializableExtra("RESULT_LABEL_SELECTED");
        assertNotNull(picked);
        assertEquals(album.getId(), picked.getId());
        assertEquals(Arrays.asList("1"), shadow.getResultIntent().getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
    }

    @Test
    public void albumTheItemsComeFromIsNotOffered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        Label holiday = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001);
        ScreenTestSupport.storeAlbum("L2", "Family", 1001);

        Intent intent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.LABEL_PICKER_SCREEN_ID));
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        // Excludes Holiday by its stored id; Family must still be offered.
        intent.putExtra("EXTRA_EXCLUDED_LABEL_ID", holiday.getId());
        AndroidLabelPickerScreen screen = Robolectric.buildActivity(AndroidLabelPickerScreen.class, intent).setup().get();

        // The test waits for Family first so that the list has loaded; without this wait, a null
        // for Holiday could just mean nothing has shown yet.
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(screen.getWindow().getDecorView(), "Family") != null));
        assertNull(ScreenTestSupport.findText(screen.getWindow().getDecorView(), "Holiday"));
    }
}
