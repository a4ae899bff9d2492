package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.folders.ui.FoldersSearchScreen;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import activityresult.RxActivityResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * Against the cloud server's stand-in: the user shares a folder's link from its link screen, and
 * the screen that edits the link reads its permissions back under the settings' titles; the user
 * makes a folder and moves two files into it, picked in the folder picker, and after the refresh
 * that the move queues the folder's search finds both.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFolderLinkTest {

    /**
     * A new rule for each test, so each test has its own store and account; store() and account()
     * are used here to seed data before signing in.
     */
    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @Test
    public void folderLinkIsCreatedAndItsPermissionsRead() throws Exception {
        Store.Folder trips = new Store.Folder(cloud.store().newId(), "Trips", cloud.account().rootFolderId, cloud.store().now());
        cloud.account().folders.put(trips.id, trips);
        cloud.signIn(Store.USER, Store.PASSWORD);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkPermissionsScreen.class).putExtra("folderid", String.valueOf(trips.id));
        LinkPermissionsScreen screen = Robolectric.buildActivity(LinkPermissionsScreen.class, intent).setup().get();
        // The chooser is started after an asynchronous save, so the test polls for it instead of
        // reading it at once.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_link_save);
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        // The chooser carries the real share intent under EXTRA_INTENT, and the link is that inner
        // intent's EXTRA_TEXT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The prefix is the address the rule pointed the app at; the link itself is passed as the
        // assertion message, so a failure shows it.
        assertTrue(link, link.startsWith(Controller.getInstance().getConfiguration().getBrowserUrl() + "/link/"));

        // Copying the first intent keeps the folder id, and the "editing" flag opens the same
        // screen for editing the link.
        LinkPermissionsScreen editing = Robolectric.buildActivity(LinkPermissionsScreen.class,
                new Intent(intent).putExtra("editing", true)).setup().get();
        TextView password = editing.findViewById(R.id.passwordsubtitle);
        // The subtitles are filled only once the permissions come back, so this waits for
        // non-empty text before comparing any title.
        assertTrue(ScreenTestSupport.waitFor(() -> password.getText().length() > 0));
        assertEquals("No password", password.getText().toString());
        assertEquals("Off", ((TextView) editing.findViewById(R.id.expirationsubtitle)).getText().toString());
        assertEquals("Expiration date", ((TextView) editing.findViewById(R.id.expirationtitle)).getText().toString());
        assertEquals("Editing", ((TextView) editing.findViewById(R.id.msofficetitle)).getText().toString());
    }

    @Test
    public void theLinkScreenTurnedBeforeTheSaveSharesItsFoldersLink() throws Exception {
        Store.Folder trips = new Store.Folder(cloud.store().newId(), "Trips", cloud.account().rootFolderId, cloud.store().now());
        cloud.account().folders.put(trips.id, trips);
        cloud.signIn(Store.USER, Store.PASSWORD);

        // The user turns the phone: the screen is made again from its saved state.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkPermissionsScreen.class).putExtra("folderid", String.valueOf(trips.id));
        // recreate() destroys the screen and builds it again from its saved state before anything
        // is saved.
        LinkPermissionsScreen screen = Robolectric.buildActivity(LinkPermissionsScreen.class, intent).setup().recreate().get();
        // Exactly one fragment after the rebuild; a second one would mean the screen added a
        // fragment on top of the restored one.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LinkPermissionsFragment).count());
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_link_save);
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(Controller.getInstance().getConfiguration().getBrowserUrl() + "/link/"));
    }

    /** The texts of the rows that the list shows, laid out as on a phone's screen. */
    private static String rows(RecyclerView list) {
        // Without a measure and layout pass the rows are not bound, and collectTexts finds nothing
        // to read.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        ScreenTestSupport.collectTexts(list, texts);
        return texts.toString();
    }

    @After
    public void resetWorkManager() {
        // Clears the delegate so a later test does not get this test's WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void twoFilesMovedToTripsLandThereAsMoveHereIsTapped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager as the manifest's startup provider sets it up; its work is run below as WorkManager runs it.
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().setExecutor(r -> { }).build();
        // With the delegate set, the app's WorkManager calls reach this instance, whose executor
        // drops each task.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        long root = cloud.account().rootFolderId;
        String[] files = {"beach.jpg", "beach-dunes.jpg", "dinner.jpg"};
        for (int i = 0; i < files.length; i++) {
            // The times fall by one millisecond per file, from 1_600_000_000_000 down to
            // 1_599_999_999_998 for dinner.jpg. The expected rows follow that order, not a name
            // order, in which beach-dunes.jpg would sort before beach.jpg.
            cloud.store().addItem(cloud.account(), files[i], "image/jpeg", files[i].getBytes(), 1_600_000_000_000L - i);
        }
        cloud.signIn(Store.USER, Store.PASSWORD);
        // The refresh after the log-in, as the refresh work runs it, stores the files on the device.
        Future<Boolean> refresh = Executors.newSingleThreadExecutor().submit(() -> Controller.getInstance().getRefreshTrigger()
                .refresh(true, List.of(Controller.getInstance().getContentStore().getSourceById(2048))));
        // The refresh runs on its own thread, so the main looper stays free while waitFor polls
        // for it to finish.
        assertTrue(ScreenTestSupport.waitFor(refresh::isDone));
        ActivityController<FoldersScreen> folders = Robolectric.buildActivity(FoldersScreen.class, new Intent(app,
                FoldersScreen.class).putExtra(FoldersScreen.EXTRA_FOLDER_ID, String.valueOf(root))).setup();
        FoldersScreen screen = folders.get();
        RecyclerView list = screen.findViewById(R.id.folders_recyclerview);
        // The root must list all three files before the folder is made, or the later row checks
        // would compare against a half-loaded list.
        assertTrue(ScreenTestSupport.waitFor(() -> rows(list).equals("beach.jpg|beach-dunes.jpg|dinner.jpg|")));

        // The user makes the folder "Trips".
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_create_folder);
        // The name dialog appears asynchronously after the menu item is clicked.
        assertTrue(ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText("Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new folder is listed ahead of the files.
        assertTrue(rows(list), ScreenTestSupport.waitFor(() -> rows(list).equals("Trips|beach.jpg|beach-dunes.jpg|dinner.jpg|")));
        Store.Folder trips = cloud.account().folders.values().stream().filter(f -> f.name.equals("Trips")).findFirst().get();

        // Two files selected, "Move" in the selection bar: the picker is started for its result.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_enter_multiselect);
        ScreenTestSupport.waitFor(() -> screen.findViewById(R.id.action_context_bar) != null);
        ScreenTestSupport.tap(ScreenTestSupport.findText(list, "beach.jpg"));
        ScreenTestSupport.tap(ScreenTestSupport.findText(list, "beach-dunes.jpg"));
        // The Move item lives in the contextual bar's ActionMenuView, not in the activity's menu,
        // so it is triggered there.
        ScreenTestSupport.findView(screen.findViewById(R.id.action_context_bar), ActionMenuView.class).getMenu()
                .performIdentifierAction(R.id.menuid_multiselect_move, 0);
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        folders.pause();
        // The move goes through RxActivityResult's holder activity, which starts the picker for a
        // result on the screen's behalf.
        ActivityController<RxActivityResult.HolderActivity> holder = Robolectric.buildActivity(RxActivityResult.HolderActivity.class,
                Shadows.shadowOf(screen).getNextStartedActivity()).setup();
        folders.stop();
        // The picker is built from the holder's request, so the result can later be handed back to
        // the holder with the matching intent.
        ShadowActivity.IntentForResult picking = Shadows.shadowOf(holder.get()).getNextStartedActivityForResult();
        holder.pause();
        FoldersPickerScreen picker = Robolectric.buildActivity(FoldersPickerScreen.class, picking.intent).setup().get();
        holder.stop();

        // In the picker the user opens "Trips" and taps "Move here".
        RecyclerView pickerList = picker.findViewById(R.id.folders_picker_recyclerview);
        assertTrue(ScreenTestSupport.waitFor(() -> rows(pickerList).contains("Trips|")));
        ScreenTestSupport.tap(ScreenTestSupport.findText(pickerList, "Trips"));
        // Waits until the picker has actually entered Trips, so that "Move here" targets that
        // folder and not the root.
        assertTrue(ScreenTestSupport.waitFor(() -> String.valueOf(trips.id).equals(picker.getPickerFragment().getCurrentPath().guid())));
        TextView moveHere = picker.findViewById(R.id.folders_picker_add_button);
        assertEquals("Move here", moveHere.getText().toString());
        moveHere.performClick();

        // As on a phone: the holder gets the picker's result and finishes, then the folders screen starts again.
        holder.restart();
        // The holder receives the picker's result code and intent, as the system delivers a
        // finished activity's result.
        Shadows.shadowOf(holder.get()).receiveResult(picking.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        holder.resume();
        // Once it has passed the result on, the holder is expected to finish itself.
        assertTrue(holder.get().isFinishing());
        holder.pause();
        // The folders screen restarts only after the holder has paused, which keeps the system's
        // order of transitions.
        folders.restart().resume();
        holder.stop().destroy();

        // After the move only the folder and dinner.jpg are left in the root.
        assertTrue(rows(list), ScreenTestSupport.waitFor(() -> rows(list).equals("Trips|dinner.jpg|")));
        for (Store.Item item : cloud.account().items(false)) {
            // In the store dinner.jpg stays in the root and each other item is in Trips; the
            // item's name is the failure message.
            assertEquals(item.name, item.name.equals("dinner.jpg") ? root : trips.id, item.folderId);
        }
        // The refresh that the move queued brings the files' new folder to the device.
        CloudBackupTest.runRefresh(app, "SingleRefreshWork");

        // In "Trips" the search finds both files, and a name that none has shows the no-results view.
        FoldersScreen opened = Robolectric.buildActivity(FoldersScreen.class, new Intent(app,
                FoldersScreen.class).putExtra(FoldersScreen.EXTRA_FOLDER_ID, String.valueOf(trips.id))).setup().get();
        RecyclerView tripsList = opened.findViewById(R.id.folders_recyclerview);
        // The Trips listing depends on the queued refresh having just run.
        assertTrue(rows(tripsList), ScreenTestSupport.waitFor(() -> rows(tripsList).equals("beach.jpg|beach-dunes.jpg|")));
        Shadows.shadowOf(opened).clickMenuItem(R.id.menuid_search);
        // The search screen's intent is read from the application's record of started activities.
        FoldersSearchScreen search = Robolectric.buildActivity(FoldersSearchScreen.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        SearchView query = search.findViewById(R.id.folders_search_view);
        query.setQuery("beach", false);
        RecyclerView results = search.findViewById(R.id.folders_search_recyclerview);
        // The results list becomes usable only when it is visible and has an adapter, so both are
        // awaited.
        assertTrue(ScreenTestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null));
        assertEquals(rows(results), 2, results.getAdapter().getItemCount());
        assertTrue(rows(results), rows(results).contains("beach.jpg|") && rows(results).contains("beach-dunes.jpg|"));
        query.setQuery("zzz", false);
        // A query that matches nothing must show the empty-search view.
        assertTrue(ScreenTestSupport.waitFor(() -> search.findViewById(R.id.folders_empty_search_view).getVisibility() == View.VISIBLE));
    }
}
