/*
 * Checks that the item picker, opened in single-item mode, returns the id of the thumbnail the
 * user tapped. The test signs in and scans two camera pictures before it launches the screen, so
 * the list has content to show. It taps the first thumbnail and confirms through the menu. It then
 * reads the finished activity's result through its Robolectric shadow.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Picking items: the picker lists the source's items, and gives back the ids of those tapped when the user confirms. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPickItemsFromSourceTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void givesBackTheTappedItem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");

        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        // Single-item mode is why the result below is expected to hold exactly one id.
        config.isSingleItem = true;
        Intent intent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID));
        // The screen reads these extra keys exactly as spelled, so a change to either key on the
        // screen's side must be made here too.
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", 2048);
        intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
        AndroidPickItemsFromSource screen = Robolectric.buildActivity(AndroidPickItemsFromSource.class, intent).setup().get();

        Fragment page = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = ScreenTestSupport.findView(page.getView(), RecyclerView.class);
        // waitFor returns false if the adapter never reaches both scanned pictures, which fails
        // the test.
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // Without a measure and layout pass the RecyclerView creates no child views, and findView
        // would find no thumbnail.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Runs the work posted to the main thread so the laid-out children are bound before they
        // are searched.
        ShadowLooper.idleMainLooper();
        MediaBaseThumbnailView first = ScreenTestSupport.findView(list, MediaBaseThumbnailView.class);
        assertNotNull(first);
        // The id is read before the click so it can be compared with the id that comes back in the
        // result.
        long tapped = first.getItemId();
        first.performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity shadow = Shadows.shadowOf(screen);
        // clickMenuItem returns true only when the activity handled the confirm item.
        assertTrue(shadow.clickMenuItem(bd.com.robi.mydrive.R.id.menuid_selectpicture_confirm));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        long[] ids = shadow.getResultIntent().getLongArrayExtra("AndroidPickItemsFromSource_itemIds");
        assertEquals(1, ids.length);
        assertEquals(tapped, ids[0]);
    }
}
