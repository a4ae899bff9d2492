/*
 * Checks the album screen and ending an album's share. The first test opens a stored album through
 * the navigator and checks that only the album's own pictures fill the grid. Each share test signs
 * in against a local test server and sets up WorkManager with an executor that drops every task.
 * It then confirms "Stop sharing" in a dialog and runs the enqueued LabelRemoveShareWorker by hand
 * through runEnqueuedWork. Last, it checks that the request reached the server.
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

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.org.json.me.JSONObject;

import java.util.Collections;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Opening an album: the navigator opens the album screen, which lists only the album's pictures under its name; its "Stop sharing", and the same item of an album's menu in the list of shared albums, end the share on the server too. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAlbumViewTest {

    /**
     * Each test starts from a fresh app state with no user signed in.
     */
    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void openedAlbumListsItsPictures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        // Two pictures are uploaded, but the album lists only 1001. The grid must therefore show
        // one picture, not two.
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001);
        assertNotNull(album);

        // openLabel only starts the album screen's intent, so the test reads that intent and
        // builds the activity from it.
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
        // The grid fills asynchronously. After the wait, the count must be exactly 1: IMG_0002
        // (1002) is uploaded but not in the album.
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Clears the WorkManager that a test initialized, so the next test can call
     * WorkManager.initialize again.
     */
    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs the work of the given type that the app enqueued, as WorkManager runs it once its constraints hold. */
    private static ListenableWorker.Result runEnqueuedWork(Context app, Class<? extends Worker> type) throws Exception {
        // WorkManager tags each request with its worker class name, so the first work tagged with
        // the type's name is picked. get(0) throws if none was enqueued.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(type.getName()).get().get(0);
        // The work's input Data is read from WorkManager's own database on a new single-thread
        // executor, and get() blocks until it returns.
        Data input = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input).get();
        // The parameters use run attempt 0 and Runnable::run as the task executor, so anything the
        // worker posts runs inline.
        WorkerParameters params = new WorkerParameters(work.getId(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory creates the worker from its class name, and doWork() runs
        // synchronously on the test thread. The type must be a plain Worker for the cast to hold.
        return ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, type.getName(), params)).doWork();
    }

    /** The signed-in user's one uploaded picture, with WorkManager set up as the manifest's startup provider sets it up on a device. */
    private static Context signedInWithOneUploadedPicture(TestSapiServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        // The executor drops every task, so enqueued work never runs on its own. Only
        // runEnqueuedWork runs it, at the moment the test chooses.
        WorkManager.initialize(context, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
        server.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        // The features endpoint answers with an empty feature list and the current time as its
        // response time.
        server.answer("/sapi/features", 200, "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"features\":[]}}");
        return context;
    }

    @Test
    public void stopSharingLeavesTheAlbumPrivateAndTellsTheServer() throws Exception {
        try (TestSapiServer server = new TestSapiServer()) {
            Context context = signedInWithOneUploadedPicture(server);
            // A shared album of one uploaded picture.
            Label album = new com.gallavio.client.source.LabelsSyncManager().createLabel(new JSONObject("{\"labelid\":\"77\","
                    + "\"name\":\"Lake\",\"origin\":\"omh\",\"setid\":5,\"collaborative\":true,\"items\":[1001],\"types\":[\"picture\"]}"));
            assertTrue(album.haveBeenShared());

            Controller.getInstance().getUiState().openLabel(album);
            Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            org.robolectric.android.controller.ActivityController<AndroidAlbumView> controller = Robolectric.buildActivity(AndroidAlbumView.class, open);
            controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
            AndroidAlbumView screen = controller.setup().get();
            // clickMenuItem returns true only if the screen handled the item.
            assertTrue(Shadows.shadowOf(screen).clickMenuItem(bd.com.robi.mydrive.R.id.menu_label_remove_share));
            ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the confirmation posted to the main looper, so the removal work is
            // enqueued before it is looked up.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();

            assertEquals(ListenableWorker.Result.success(), runEnqueuedWork(context, LabelRemoveShareWorker.class));
            // The label id was given as the string "77", but the request body must carry it as the
            // number 77. On failure, the message lists every request the server saw.
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/sapi/label?remove-from-sets") && r.contains("\"labelid\":77")));
            // The label is read back from the store. It keeps its name but is neither shared nor
            // collaborative any more.
            Label stored = Controller.getInstance().getLabels().getLabelById(album.getId());
            assertEquals("Lake", stored.getName());
            assertTrue(!stored.haveBeenShared() && !stored.isCollaborative());
        }
    }

    @Test
    public void stopSharingFromTheSharedAlbumsListTellsTheServer() throws Exception {
        // The server is closed when the block ends, even if an assertion fails.
        try (TestSapiServer server = new TestSapiServer()) {
            Context context = signedInWithOneUploadedPicture(server);
            // An album shared with the user, which the list of shared albums shows.
            new com.gallavio.client.source.LabelsSyncManager().createLabel(new JSONObject("{\"labelid\":\"78\","
                    + "\"name\":\"Lake\",\"origin\":\"shared_label\",\"setid\":5,\"items\":[1001],\"types\":[\"picture\"]}"));

            // "Stop sharing" in the album's row menu asks first, then has the server end the share.
            SharedLabelScreen screen = Robolectric.buildActivity(SharedLabelScreen.class).setup().get();
            // The list is searched for under the activity's content root, because the screen
            // exposes no field for it.
            RecyclerView list = ScreenTestSupport.findView(screen.findViewById(android.R.id.content), RecyclerView.class);
            assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(list, "Lake") != null));
            // Only one shared album exists, so the first row is the "Lake" row, and its own menu
            // view is read.
            android.view.Menu menu = ((androidx.appcompat.widget.ActionMenuView) list.getChildAt(0).findViewById(bd.com.robi.mydrive.R.id.rowlabel_menu)).getMenu();
            assertTrue(menu.findItem(bd.com.robi.mydrive.R.id.menu_label_remove_share).isVisible());
            // Runs the menu item as the row's menu would when tapped. The call returns true if
            // some handler took it.
            assertTrue(menu.performIdentifierAction(bd.com.robi.mydrive.R.id.menu_label_remove_share, 0));
            ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();

            assertEquals(ListenableWorker.Result.success(), runEnqueuedWork(context, LabelRemoveShareWorker.class));
            // The label id 78 must appear in a remove-from-sets request, which shows that the
            // shared-list path ends the share on the server too.
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/sapi/label?remove-from-sets") && r.contains("\"labelid\":78")));
        }
    }
}
