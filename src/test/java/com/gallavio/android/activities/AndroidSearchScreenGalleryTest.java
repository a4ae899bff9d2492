package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.gallery.GallerySource;
import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching the gallery: the search screen that the navigator opens for the gallery narrows its grid to the pictures whose name matches the query, and shows all again when the query is cleared. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSearchScreenGalleryTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void queryNarrowsTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "BEACH_0002.jpg");

        Intent intent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID));
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        intent.putExtra("EXTRA_SEARCH_HINT", "Search photos");
        org.robolectric.android.controller.ActivityController<AndroidSearchScreenGallery> controller = Robolectric.buildActivity(AndroidSearchScreenGallery.class, intent);
        // The theme without an action bar that the manifest gives the screen, whose layout has its own toolbar.
        controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
        AndroidSearchScreenGallery screen = controller.setup().get();

        SearchView search = screen.findViewById(bd.com.robi.mydrive.R.id.search_view);
        search.setQuery("BEACH", true);
        ScreenTestSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(bd.com.robi.mydrive.R.id.search_screen_content) != null);
        Fragment results = screen.getSupportFragmentManager().findFragmentById(bd.com.robi.mydrive.R.id.search_screen_content);
        assertNotNull(results);
        RecyclerView list = ScreenTestSupport.findView(results.getView(), RecyclerView.class);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        // Clearing the query shows every picture again.
        search.setQuery("", false);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
