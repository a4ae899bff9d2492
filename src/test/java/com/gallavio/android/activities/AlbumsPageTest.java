/*
 * Checks the albums page on the main screen under Robolectric. The test signs in, stores one
 * uploaded picture and an album holding it, opens the albums tab, waits for the album's row to
 * show, and taps it. The tap must start the album view.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The albums page of the main screen: it lists the user's albums, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsPageTest {

    /**
     * Each test starts from a fresh app state with no user signed in, so this test signs in on its
     * own.
     */
    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void albumsPageListsTheAlbumsAndOpensTheTappedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg");
        // The picture gets the server id "1001", and the album below lists the item 1001, so the
        // album holds this picture.
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.storeAlbum("L1", "Holiday", 1001);

        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist when it returns.
        AndroidMainScreen screen = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
        android.view.View albumsTab = screen.findViewById(bd.com.robi.mydrive.R.id.navigation_bar_album);
        assertNotNull(albumsTab);
        albumsTab.performClick();
        // The fragment may be attached after the click returns. The wait's result is not checked
        // here because the next lines assert that the fragment is present.
        ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(screen, LabelsFragment.class) != null);
        LabelsFragment albums = ScreenTestSupport.findFragment(screen, LabelsFragment.class);
        assertNotNull(albums);

        // A lambda cannot assign a local variable, so a one-slot array carries the found row out
        // of the wait.
        TextView[] row = new TextView[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (row[0] = ScreenTestSupport.findText(albums.getView(), "Holiday")) != null));
        ScreenTestSupport.tap(row[0]);

        // The tap does not open the screen itself. It only records the intent it started, which is
        // read back here.
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(AndroidAlbumView.class.getName(), open.getComponent().getClassName());
    }
}
