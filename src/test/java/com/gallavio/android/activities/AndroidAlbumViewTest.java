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

/** Opening an album: the navigator opens the album screen, which lists only the album's pictures under its name. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAlbumViewTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void openedAlbumListsItsPictures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001);
        assertNotNull(album);

        Controller.getInstance().getUiState().openLabel(album);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidAlbumView.class.getName(), open.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<AndroidAlbumView> controller = Robolectric.buildActivity(AndroidAlbumView.class, open);
        // The theme without an action bar that the manifest gives the screen, whose layout has its own toolbar.
        controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
        AndroidAlbumView screen = controller.setup().get();
        assertEquals("Holiday", String.valueOf(screen.getTitle()));
        GalleryFragment grid = ScreenTestSupport.findFragment(screen, GalleryFragment.class);
        assertNotNull(grid);
        RecyclerView list = ScreenTestSupport.findView(grid.getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
