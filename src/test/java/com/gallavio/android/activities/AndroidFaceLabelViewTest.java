/*
 * Signs in and scans two camera pictures, marking them uploaded as 1001 and 1002. It then stores a
 * face label for 1002 only and opens that label through the UI state. The test follows the intent
 * that was started into the face label screen, and then counts the rows in that screen's gallery
 * grid. A count of one, not two, shows that the grid holds only the label's pictures.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A person's photos: opening a face label shows the face label screen with only that person's pictures. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFaceLabelViewTest {

    /**
     * Each test starts from a fresh app that is signed out.
     */
    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void openedFaceLabelListsThePersonsPictures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        // The last argument, 1002, is the id that IMG_0002 was just marked uploaded with, so this
        // label should cover that one picture.
        Label person = ScreenTestSupport.storeLabel("face", "F1", "Anna", 1002);

        // openLabel does not build the screen; it starts an activity, which the shadow application
        // records, so the intent is read back and the activity is built from it.
        Controller.getInstance().getUiState().openLabel(person);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidFaceLabelView.class.getName(), open.getComponent().getClassName());

        AndroidFaceLabelView screen = Robolectric.buildActivity(AndroidFaceLabelView.class, open).setup().get();
        assertEquals("Anna", String.valueOf(screen.getTitle()));
        GalleryFragment grid = ScreenTestSupport.findFragment(screen, GalleryFragment.class);
        assertNotNull(grid);
        RecyclerView list = ScreenTestSupport.findView(grid.getView(), RecyclerView.class);
        // Rows load asynchronously, so the test polls until there is at least one. The exact count
        // is checked only afterwards.
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
