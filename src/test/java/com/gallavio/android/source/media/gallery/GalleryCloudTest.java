/*
 * Runs the gallery against TestSapiServer, whose answers map gives the reply for each requested
 * path and query. signedInMainScreen stores replies for the change list, timeline, media list and
 * file bodies. It also sets alice's profile and push token, fakes a connected Wi-Fi network and
 * builds the main screen. openGalleryAfterRefresh then runs RefreshWorker directly and waits for
 * two gallery items. The first test checks that both items are shown and their small thumbnails
 * fetched, then has a forced refresh drop a deleted one. The second test selects both items,
 * downloads them through the save-to screen and DownloadService, and checks what was written to
 * the device's MediaStore.
 */
package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.android.work.media.transfer.download.DownloadService;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.network.NetworkStatusObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The gallery's cloud side: the items that the server lists show in the gallery of the main screen, and two of them saved to the device land in the device's gallery. */
@RunWith(RobolectricTestRunner.class)
public class GalleryCloudTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    /**
     * Set only by signedInMainScreen, so each test must call it before stop runs.
     */
    private ActivityController<AndroidMainScreen> main;

    @After
    public void stop() {
        // The download manager is reached through Controller.getInstance(), so downloads queued
        // here are cleared before the next test, and the activity is taken down in lifecycle
        // order.
        Controller.getInstance().getDownloadManager().clearAll();
        main.pause().stop().destroy();
    }

    /** The user's two pictures on the server, each with its small and big thumbnail. */
    private String item(String id, String name) {
        // For example, item("41", "sea.jpg") gives the file URL files/sea.jpg, thumbnails
        // small-sea.jpg (176x176) and big-sea.jpg (1024x1024), and the etags e41, s41 and b41. A
        // size of 13 matches the 13 characters of the "picture bytes" body served for each file.
        String files = server.url() + "/files/";
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"size\":13,\"mediatype\":\"picture\",\"userid\":\"alice\","
                + "\"creationdate\":1600000000000,\"modificationdate\":1600000000000,\"etag\":\"e" + id + "\",\"url\":\"" + files + name + "\","
                + "\"thumbnails\":[{\"url\":\"" + files + "small-" + name + "\",\"etag\":\"s" + id + "\",\"width\":176,\"height\":176},"
                + "{\"url\":\"" + files + "big-" + name + "\",\"etag\":\"b" + id + "\",\"width\":1024,\"height\":1024}]}";
    }

    /** Opens the main screen of alice, runs the refresh that the screen schedules, and returns the gallery's list once it shows the two cloud pictures. */
    private RecyclerView openGalleryAfterRefresh(AndroidMainScreen screen) throws Exception {
        GalleryFragment gallery = ScreenTestSupport.findFragment(screen, GalleryFragment.class);
        // An unforced refresh, as on first opening; the forced kind is used after a server-side
        // change.
        refresh(false);
        RecyclerView list = ScreenTestSupport.findView(gallery.getView(), RecyclerView.class);
        // The refresh fills the adapter asynchronously, so the test polls until both server items
        // are present.
        TestSapiServer.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list creates its child views, so the download test can find
        // thumbnails through getChildCount and getChildAt.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Runs the gallery's refresh as the refresh work that the app schedules runs it (forced, as after a change the app made on the server). */
    private static void refresh(boolean forced) {
        // The worker's input names only source 2048 as refreshable and carries the forced flag.
        Data data = new Data.Builder().putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", new int[] {2048})
                .putBoolean("WORK_EXTRA_FORCED", forced).build();
        // The background executor is Runnable::run, so anything the worker hands to it runs on the
        // calling thread. The run attempt count is 0 and the tag list is empty.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                RuntimeEnvironment.getApplication(), RefreshWorker.class.getName(), params)).doWork();
    }

    private AndroidMainScreen signedInMainScreen() {
        // The change list reports pictures 41 and 42 as new (under "N"), and the timeline and
        // media list below describe those same two ids.
        server.answers.put("/sapi/profile/changes?get", "{\"responsetime\":1700000000000,\"data\":{\"picture\":{\"N\":[\"41\",\"42\"]}}}");
        server.answers.put("/sapi/media/timeline?get", "{\"data\":{\"periods\":[{\"ids\":[\"41\",\"42\"]}]}}");
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":[" + item("41", "sea.jpg") + "," + item("42", "hill.jpg") + "]}}");
        // Both files serve the same 13-character body that the download test later reads back from
        // the device gallery.
        server.answers.put("/files/sea.jpg?null", "picture bytes");
        server.answers.put("/files/hill.jpg?null", "picture bytes");
        Configuration configuration = Controller.getInstance().getConfiguration();
        // The profile's userid is alice, the same owner as in each item's JSON.
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\",userid:\"alice\"}, phones:[]}}}");
        // The app registered for push messages at an earlier start.
        configuration.setGcmToken("token");
        // Saving persists the profile and token before the screen is built and reads the
        // configuration.
        configuration.save();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is faked, and the observer is refreshed so that it reads this
        // state before the screen starts any network work.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        // setup drives the activity through create, start and resume, so the gallery fragment
        // exists when the caller looks for it.
        main = Robolectric.buildActivity(AndroidMainScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), AndroidMainScreen.class)).setup();
        return main.get();
    }

    /** The gallery item of the given name, or null. */
    public static StorageRecord find(Table table, String name) {
        // IOException from open or query is rethrown unchecked, so find and savedUri can be called
        // inside the lambdas passed to waitFor.
        try {
            table.open();
            RecordCursor items = table.query();
            try {
                while (items.hasMoreElements()) {
                    StorageRecord item = items.nextElement();
                    // Calling equals on the wanted name tolerates a record whose name is null, and
                    // the first record with that name is returned.
                    if (name.equals(MediaMetadataUtils.getName(item))) {
                        return item;
                    }
                }
            } finally {
                // The finally block closes the cursor also on the early return of a match.
                items.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    /** The device gallery's address of the saved copy of the gallery item, once the download has put it there. */
    private static String savedUri(Table table, String name) {
        StorageRecord item = find(table, name);
        // Null both when no record has the name and when its item_uri column is still empty, which
        // is what the download test polls on.
        return item == null ? null : item.getString(table.getColumnIndex("item_uri"));
    }

    @Test
    public void itemsThatTheServerListsShowInTheGallery() throws Exception {
        RecyclerView list = openGalleryAfterRefresh(signedInMainScreen());

        assertEquals(2, list.getAdapter().getItemCount());
        // Only the small thumbnails are asserted as fetched; the big ones are not checked.
        assertTrue(server.asked("/files/small-sea.jpg?null"));
        assertTrue(server.asked("/files/small-hill.jpg?null"));
        // One of them is deleted from the cloud: the next refresh takes it out of the gallery.
        server.answers.put("/sapi/profile/changes?get", "{\"responsetime\":1700000100000,\"data\":{\"picture\":{\"D\":[\"41\"]}}}");
        // Forced, as after a change on the server; the new change list marks 41 (sea.jpg) as
        // deleted under "D".
        refresh(true);
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        assertNull(find(table, "sea.jpg"));
        assertNotNull(find(table, "hill.jpg"));
    }

    @Test
    public void twoItemsSavedToTheDeviceLandInItsGallery() throws Exception {
        AndroidMainScreen screen = signedInMainScreen();
        RecyclerView list = openGalleryAfterRefresh(screen);
        GalleryFragment gallery = ScreenTestSupport.findFragment(screen, GalleryFragment.class);

        // The user picks both pictures and taps the download item.
        List<MediaBaseThumbnailView> thumbnails = new ArrayList<>();
        // Children that hold no MediaBaseThumbnailView are skipped, so the two entries are the two
        // pictures.
        for (int i = 0; i < list.getChildCount(); i++) {
            MediaBaseThumbnailView thumbnail = ScreenTestSupport.findView(list.getChildAt(i), MediaBaseThumbnailView.class);
            if (thumbnail != null) thumbnails.add(thumbnail);
        }
        // The long click starts multi-select on the first picture, and the plain click then adds
        // the second to the selection.
        thumbnails.get(0).performLongClick();
        thumbnails.get(1).performClick();
        // The fragment's settings object is cast to reach the action mode whose menu holds the
        // download item.
        FullSourceViewController grid = (FullSourceViewController) gallery.getSettings();
        grid.getActionMode().getMenu().performIdentifierAction(R.id.menuid_multiselect_fullsource_download, 0);

        // The save-to screen opens; the user saves in the folder it shows first.
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The save-to screen is launched asynchronously, so the test waits for the application to
        // record a started activity before taking it.
        TestSapiServer.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent saveTo = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AndroidSaveToScreen save = Robolectric.buildActivity(AndroidSaveToScreen.class, saveTo).setup().get();
        ListView folders = save.findViewById(R.id.frafilebrowser_list);
        // The folder list fills after the screen starts; confirming earlier would have no folder
        // to save into.
        TestSapiServer.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
        Shadows.shadowOf(save).clickMenuItem(R.id.menuid_selectpicture_confirm);
        // The save-to screen's result is fed back to the main screen as the result for the
        // launching intent, which continues the download.
        shadow.receiveResult(saveTo, Shadows.shadowOf(save).getResultCode(), Shadows.shadowOf(save).getResultIntent());

        // The download queue starts the download service, which fetches both pictures into the device's gallery.
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        TestSapiServer.waitFor(() -> application.peekNextStartedService() != null);
        // Robolectric does not run started services itself, so DownloadService is built from the
        // recorded intent, created and sent one start command (flags 0, start id 1).
        Robolectric.buildService(DownloadService.class, application.getNextStartedService()).create().startCommand(0, 1);
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        // Each record gets its item_uri once its copy is saved, so waiting for both names means
        // both downloads are done.
        TestSapiServer.waitFor(() -> savedUri(table, "sea.jpg") != null && savedUri(table, "hill.jpg") != null);

        ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        List<String> inGallery = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // Only inserts into the external images table count; the shadow resolver records every
            // insert made through it.
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())) {
                inGallery.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        }
        // Sorting makes the check independent of download order, and the exact two-element list
        // also rules out extra image inserts.
        assertEquals(Arrays.asList("hill.jpg", "sea.jpg"), inGallery.stream().sorted().collect(Collectors.toList()));
        for (String name : new String[] {"sea.jpg", "hill.jpg"}) {
            // Each saved URI is read back through the content resolver, and must hold the body
            // that the server served for that file.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(savedUri(table, name)))) {
                assertEquals("picture bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
