package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.work.HeldWork;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * Against the cloud server's stand-in: the user makes an album of two backed-up photos from the
 * album picker, the stand-in lists it to a new sync, the user shares it by link from the album
 * screen, and another user of the stand-in joins it from that link.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumShareTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void release() {
        HeldWork.release();
    }

    /** The album work that the app has asked WorkManager for, or null. */
    private static WorkInfo enqueued(Application app) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(LabelAddItemsWorker.class.getName()).get();
            return work.isEmpty() ? null : work.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void newAlbumIsListedSharedByLinkAndJoined() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        Store.Account alice = cloud.store().createAccount("alice", "secret", "alice@example.test");
        alice.firstName = "Alice";
        alice.lastName = "Lee";
        cloud.store().createAccount("bob", "secret", "bob@example.test");
        // Two camera photos, backed up earlier: the stand-in holds them under the ids the gallery keeps.
        ScreenTestSupport.scanCameraPictures(app, "IMG_0001.jpg", "IMG_0002.jpg");
        Table gallery = Controller.getInstance().getContentStore().getSource(2048).getTable();
        ArrayList<String> photos = new ArrayList<>();
        String guid = null;
        for (String name : new String[] {"IMG_0001.jpg", "IMG_0002.jpg"}) {
            byte[] bytes = Files.readAllBytes(new File(app.getExternalFilesDir(null), "DCIM/Camera/" + name).toPath());
            guid = String.valueOf(cloud.store().addItem(alice, name, "image/jpeg", bytes, 1_600_000_000_000L).id);
            ScreenTestSupport.markUploaded(name, guid);
            photos.add(String.valueOf(MediaMetadataUtils.findItemByGuid(guid, gallery).getKey()));
        }
        cloud.signIn("alice", "secret");

        // The user adds the two photos to a new album named in the album picker.
        Intent pick = ScreenTestSupport.screenIntent(Controller.ScreenID.LABEL_PICKER_SCREEN_ID)
                .putExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048).putStringArrayListExtra("PARAM_ITEMS_TO_ADD", photos);
        AndroidLabelPickerScreen picker = Robolectric.buildActivity(AndroidLabelPickerScreen.class, pick).setup().get();
        Shadows.shadowOf(picker).clickMenuItem(R.id.menuid_label_create);
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.alert_dialog_edit_text)).setText("Holiday");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ActivityResultUtils.handleCreateLabelWithItems(Shadows.shadowOf(picker).getResultIntent(), null, Controller.getInstance());
        WorkInfo[] work = new WorkInfo[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (work[0] = enqueued(app)) != null));
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work[0]));

        // A new sync (the albums dropped as a log-out drops them) lists it from the stand-in.
        Controller.getInstance().getLabels().resetLabelTables();
        LabelsSyncManager sync = new LabelsSyncManager();
        sync.resetSync();
        sync.performSync();
        List<Label> listed = Controller.getInstance().getLabels().loadLabelsForItem(guid, null);
        assertEquals(1, listed.size());
        assertEquals("Holiday", listed.get(0).getName());
        assertEquals(2, listed.get(0).getItemsCount());

        // The user shares it by link from the album screen and lets the others add their photos.
        Controller.getInstance().getUiState().openLabel(listed.get(0));
        ActivityController<AndroidAlbumView> opened = Robolectric.buildActivity(AndroidAlbumView.class, Shadows.shadowOf(app).getNextStartedActivity());
        opened.get().setTheme(R.style.AppTheme_NoActionBar);
        AndroidAlbumView screen = opened.setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_label_get_link);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(Controller.getInstance().getConfiguration().getBrowserUrl() + "/client-action/label/join/"));
        long album = listed.get(0).getId();
        assertTrue(ScreenTestSupport.waitFor(() -> Controller.getInstance().getLabels().getLabelById(album).isCollaborative()));

        // Another user of the stand-in, on a new app, joins it from the link.
        ScreenTestSupport.freshApp();
        cloud.signIn("bob", "secret");
        Object[] joined = new Object[2];
        JoinLabelAsyncTask.create(Uri.parse(link).getQueryParameter("joinLabelToken"), (result, label) -> {
            joined[0] = result;
            joined[1] = label;
        }).execute();
        assertTrue(ScreenTestSupport.waitFor(() -> joined[0] != null));
        assertEquals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.OK, joined[0]);
        Label shared = (Label) joined[1];
        assertEquals("Holiday", shared.getName());
        assertEquals(Labels.Origin.SHARED.toString(), shared.getOrigin());
        assertEquals(2, shared.getItemsCount());
        assertTrue(shared.isCollaborative());
    }
}
