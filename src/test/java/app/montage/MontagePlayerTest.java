/*
 * Exercises MontagePlayer through its FamilyHubCallback and the album screen's play button. The
 * first test sends id lists to onItemsSelected: one id and then 101 ids are refused with toasts.
 * Two real pictures inserted into the table of source 2048 are accepted, after which the test
 * polls until the failure toast appears. The second test signs in, scans and redraws two camera
 * pictures, marks them uploaded and stores an album. It enters the SDK key and curates every table
 * record with MontageCurator, as an upload would. Finally it opens the album view, taps play, and
 * checks both the Story carried in the started intent and the StoryEditorActivity that the intent
 * opens. ValidSdkKey.leave runs in a finally block so the key does not outlive the test.
 */
package app.montage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.db.SourceContext;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.ValidSdkKey;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.client.controller.FamilyHubCallback;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The movie of selected items: the selection must hold 2 to 100 items, and without a valid stories SDK key the movie is refused with a message; behind the key check, an album's play button plays the story of its curated pictures. */
@RunWith(RobolectricTestRunner.class)
public class MontagePlayerTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    private long insertPicture(Table table, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StorageRecord record = table.newRecord();
        record.setField(table.getColumnIndex("media_type"), "picture");
        record.setField(table.getColumnIndex("item_path"), "file://" + file.getAbsolutePath());
        record.setField(table.getColumnIndex("name"), name);
        table.insert(record);
        return (Long) record.getKey();
    }

    @Test
    public void selectionLimitsAndTheClosedKey() throws Exception {
        // A plain Activity is enough to host the player for the count checks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FamilyHubCallback player = MontagePlayer.createForActivity(activity);
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceContext(2048);

        // A single id is refused; idling the main looper runs pending work so the toast exists
        // before its text is read.
        assertFalse(player.onItemsSelected(Arrays.asList(1L), gallery));
        ShadowLooper.idleMainLooper();
        assertEquals("Select at least 2 items to make a movie.", ShadowToast.getTextOfLatestToast());
        List<Long> tooMany = new ArrayList<>();
        // 101 ids are one more than the limit of 100; the ids need not exist, because the count is
        // refused first.
        for (long i = 0; i < 101; i++) {
            tooMany.add(i);
        }
        assertFalse(player.onItemsSelected(tooMany, gallery));
        ShadowLooper.idleMainLooper();
        assertEquals("You can select up to 100 items for a movie.", ShadowToast.getTextOfLatestToast());

        Table table = gallery.getTable();
        // The table is opened before records are inserted into it.
        table.open();
        List<Long> ids = Arrays.asList(insertPicture(table, "a.jpg"), insertPicture(table, "b.jpg"));
        try {
            // With two real pictures the selection is accepted. The test then polls: each round
            // sleeps 50 ms and idles the looper, for up to 100 rounds, until the failure toast
            // shows.
            assertTrue(player.onItemsSelected(ids, gallery));
            for (int i = 0; i < 100 && !"The movie could not be played.".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        } finally {
            // the gallery's table outlives the test's application
            for (Long id : ids) {
                table.delete(id);
            }
        }
        assertEquals("The movie could not be played.", ShadowToast.getTextOfLatestToast());
        // Three toasts in all means nothing besides the two limit messages and the failure message
        // was shown.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Draws a 160 by 120 JPEG. When vertical, the left half (x < 80) gets 8-pixel bands that
     * alternate white and blue, and the right half is solid blue. When horizontal, the bands run
     * along y in the bottom half (y >= 60). For example, x = 8 gives 8 / 8 = 1, which is odd, so
     * that column is blue, while x = 16 gives 2, which is white.
     */
    private static void drawStripes(File file, boolean vertical) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                boolean lit = vertical ? x < 80 : y >= 60;
                bitmap.setPixel(x, y, lit && ((vertical ? x : y) / 8) % 2 == 0 ? Color.WHITE : Color.rgb(20, 60, 160));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void albumPlayButtonPlaysTheStoryOfItsCuratedPictures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pictures are scanned first, and their files are overwritten with stripes afterwards.
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(app, "IMG_0001.jpg", "IMG_0002.jpg");
        // sharp, different pictures, as camera pictures are
        drawStripes(new File(app.getExternalFilesDir(null), "DCIM/Camera/IMG_0001.jpg"), true);
        drawStripes(new File(app.getExternalFilesDir(null), "DCIM/Camera/IMG_0002.jpg"), false);
        // The uploaded ids 1001 and 1002 are the members that storeAlbum gives to the album
        // "Holiday".
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001, 1002);
        // Storage read and write permissions are granted so the pictures can be opened.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is freed before the key is entered; leave in the finally block undoes enter.
        ValidSdkKey.freeStorage(app);
        ValidSdkKey.enter(app);
        try {
            // each picture is curated as its upload curates it (UploadTransfer)
            MontageCurator curator = new MontageCurator(app);
            Table table = Controller.getInstance().getContentStore().getSource(2048).getTable();
            // Walks every record of source 2048; a record for which the curator returns no info is
            // skipped, and the cursor is closed after the walk.
            RecordCursor records = table.query();
            while (records.hasMoreElements()) {
                StorageRecord record = records.nextElement();
                curator.getCurationInfo(record).ifPresent(info -> CurationInfoSource.CurationInfoUtil.storeCurationInfo((Long) record.getKey(), table, info));
            }
            records.close();

            // Opening the label starts an activity, and the intent of that start is used to build
            // the album screen.
            Controller.getInstance().getUiState().openLabel(album);
            ActivityController<AndroidAlbumView> controller = Robolectric.buildActivity(AndroidAlbumView.class, Shadows.shadowOf(app).getNextStartedActivity());
            // The theme is set before setup, so it is already in place when the screen is created.
            controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
            AndroidAlbumView screen = controller.setup().get();
            assertTrue(ScreenTestSupport.waitFor(() -> "Holiday".equals(String.valueOf(screen.getTitle()))));
            ScreenTestSupport.tap(screen.findViewById(bd.com.robi.mydrive.R.id.cover_items_play_montage));
            // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
            // that follows.
            assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
            Intent play = Shadows.shadowOf(screen).getNextStartedActivity();

            // the curated pictures make one event story, both as its chosen pictures
            StoryProxy story = (StoryProxy) play.getSerializableExtra("Story");
            // The proxy holds the story type as an int, so it is compared with the ordinal.
            assertEquals(StoryType.HOME_EVENT.ordinal(), story.getStoryType());
            assertEquals(2, story.getMediaItems().size());
            // The player is built from the same intent, and its window must show the album title
            // without the activity finishing.
            StoryEditorActivity player = Robolectric.buildActivity(StoryEditorActivity.class, play).setup().get();
            assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(player.getWindow().getDecorView(), "Holiday") != null));
            assertFalse(player.isFinishing());
        } finally {
            ValidSdkKey.leave();
        }
    }
}
