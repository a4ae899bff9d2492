package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The folder search: a typed name finds the synced files of the folder and of its subfolders, and only those. */
@RunWith(RobolectricTestRunner.class)
public class FoldersSearchScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    private static long addFolder(Table folders, String guid, String name, long parentId) throws Exception {
        StorageRecord folder = folders.newRecord();
        folder.setString(folders.getColumnIndex("name"), name);
        folder.setString(folders.getColumnIndex("guid"), guid);
        folder.setLong(folders.getColumnIndex("parent_id"), parentId);
        folders.insert(folder);
        return (Long) folder.getKey();
    }

    private static void addPicture(Table pictures, String guid, String name, long folderId) throws Exception {
        StorageRecord picture = pictures.newRecord();
        picture.setString(pictures.getColumnIndex("name"), name);
        picture.setString(pictures.getColumnIndex("guid"), guid);
        picture.setString(pictures.getColumnIndex("item_etag"), "e" + guid);
        picture.setString(pictures.getColumnIndex("media_type"), "picture");
        picture.setLong(pictures.getColumnIndex("parent_folder_id"), folderId);
        picture.setLong(pictures.getColumnIndex("last_modified"), 1600000000000L);
        picture.setLong(pictures.getColumnIndex("size"), 13L);
        pictures.insert(picture);
    }

    @Test
    public void typedNameFindsTheFilesOfTheFolderTree() throws Exception {
        Table folders = new FolderSourceStore().getTable();
        folders.open();
        long trips = addFolder(folders, "7", "Trips", 0L);
        long rome = addFolder(folders, "8", "Rome", trips);
        long work = addFolder(folders, "9", "Work", 0L);
        Table pictures = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        pictures.open();
        addPicture(pictures, "31", "beach.jpg", trips);
        addPicture(pictures, "32", "beach-rome.jpg", rome);
        addPicture(pictures, "33", "beach-office.jpg", work);
        addPicture(pictures, "34", "dinner.jpg", trips);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersSearchScreen.class)
                .putExtra(FoldersSearchScreen.EXTRA_FOLDER_ID, "7");
        FoldersSearchScreen screen = Robolectric.buildActivity(FoldersSearchScreen.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.folders_empty_search_query).getVisibility());

        ((SearchView) screen.findViewById(R.id.folders_search_view)).setQuery("beach", false);
        RecyclerView results = screen.findViewById(R.id.folders_search_recyclerview);
        TestSapiServer.waitFor(() -> results.getAdapter() != null);

        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getItemCount());
    }
}
