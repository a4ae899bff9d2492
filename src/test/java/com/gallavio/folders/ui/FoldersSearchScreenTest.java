package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.Store;

/**
 * The folder search, against the cloud server's stand-in: after the refresh that follows the
 * log-in, a name typed in the search of a folder finds the files of the folder and of its
 * subfolders, and only those; a name that none has shows the no-results view; a file renamed by
 * another client is found by its new name after the periodic refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersSearchScreenTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    private Store.Folder folder(String name, long parentId) {
        Store.Folder folder = new Store.Folder(cloud.store().newId(), name, parentId, cloud.store().now());
        cloud.account().folders.put(folder.id, folder);
        return folder;
    }

    private Store.Item picture(String name, Store.Folder folder) {
        Store.Item item = cloud.store().addItem(cloud.account(), name, "image/jpeg", name.getBytes(), 1_600_000_000_000L);
        item.folderId = folder.id;
        return item;
    }

    /** Runs the refresh of the gallery as the refresh work runs it (forced: the log-in's; not forced: the periodic one). */
    private static void refresh(boolean forced) throws Exception {
        Future<Boolean> refresh = Executors.newSingleThreadExecutor().submit(() -> Controller.getInstance().getRefreshTrigger()
                .refresh(forced, List.of(Controller.getInstance().getContentStore().getSourceById(2048))));
        assertTrue(ScreenTestSupport.waitFor(refresh::isDone));
    }

    @Test
    public void typedNameFindsTheFilesOfTheFolderTree() throws Exception {
        Store.Folder trips = folder("Trips", cloud.account().rootFolderId);
        Store.Folder rome = folder("Rome", trips.id);
        Store.Folder work = folder("Work", cloud.account().rootFolderId);
        picture("beach.jpg", trips);
        picture("beach-rome.jpg", rome);
        picture("beach-office.jpg", work);
        Store.Item dinner = picture("dinner.jpg", trips);
        cloud.signIn(Store.USER, Store.PASSWORD);
        // The refresh after the log-in stores the folders and files on the device.
        refresh(true);

        // The search item of the folders screen on "Trips".
        FoldersScreen folders = Robolectric.buildActivity(FoldersScreen.class, new Intent(RuntimeEnvironment.getApplication(),
                FoldersScreen.class).putExtra(FoldersScreen.EXTRA_FOLDER_ID, String.valueOf(trips.id))).setup().get();
        assertTrue(ScreenTestSupport.waitFor(() -> "Trips".equals(String.valueOf(folders.getTitle()))));
        Shadows.shadowOf(folders).clickMenuItem(R.id.menuid_search);
        FoldersSearchScreen screen = Robolectric.buildActivity(FoldersSearchScreen.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.folders_empty_search_query).getVisibility());

        SearchView search = screen.findViewById(R.id.folders_search_view);
        search.setQuery("beach", false);
        RecyclerView results = screen.findViewById(R.id.folders_search_recyclerview);
        assertTrue(ScreenTestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null));
        results.measure(1080, 1920);
        results.layout(0, 0, 1080, 1920);
        StringBuilder found = new StringBuilder();
        ScreenTestSupport.collectTexts(results, found);
        assertEquals(2, results.getAdapter().getItemCount());
        assertTrue(found.toString(), found.indexOf("beach.jpg|") >= 0 && found.indexOf("beach-rome.jpg|") >= 0);

        search.setQuery("zzz", false);
        assertTrue(ScreenTestSupport.waitFor(() -> screen.findViewById(R.id.folders_empty_search_view).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, results.getVisibility());

        // Another client renames "dinner.jpg" on the server: the periodic refresh brings its new name.
        dinner.name = "sunset.jpg";
        cloud.account().changed(dinner.mediaType, dinner.id, 'U');
        refresh(false);
        search.setQuery("sunset", false);
        assertTrue(ScreenTestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() == 1));
        found.setLength(0);
        ScreenTestSupport.collectTexts(results, found);
        assertTrue(found.toString(), found.indexOf("sunset.jpg|") >= 0);
    }
}
