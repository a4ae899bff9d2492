/*
 * Runs the puzzle screen against the app's Controller singleton and the table of content source
 * 2048. addGalleryPicture writes a red 300 by 400 JPEG and inserts a picture row pointing at it,
 * and each test deletes that row in finally. showPuzzle polls until the grid has an adapter, then
 * checks the piece count against the resources and that the spinner is hidden. The first test
 * answers the back-press dialog both ways; the second recreates the activity, solves the puzzle
 * and counts the activities the share button starts. buttonLabelled finds a dialog button by its
 * text.
 */
package com.gallavio.android.activities.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.db.SourceContext;
import app.puzzle.Puzzle;
import bd.com.robi.mydrive.R;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.androidsync.ViewIds;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The puzzle screen: a picture of the gallery is cut into shuffled pieces that the grid shows; leaving asks first. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    @Test
    public void puzzleScreenShowsThePiecesOfAGalleryPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageRecord record = addGalleryPicture(app);
        try {
            // setup() runs the screen through create, start and resume; showPuzzle then waits for
            // its pieces and returns it.
            PuzzleActivity screen = showPuzzle(app, Robolectric.buildActivity(PuzzleActivity.class, puzzleIntent(app)).setup());

            // leaving asks first: keeping on playing stays, closing ends the screen
            screen.onBackPressed();
            // Lets the dialog that the back press posts show before it is read.
            ShadowLooper.idleMainLooper();
            // The latest dialog is cast to the androidx AlertDialog, which gives access to its
            // message view and buttons.
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("If you close the puzzle now, your progress will be lost.",
                    ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
            buttonLabelled(warning, "Keep playing").performClick();
            ShadowLooper.idleMainLooper();
            // "Keep playing" only dismisses the dialog; the screen stays open.
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            ShadowLooper.idleMainLooper();
            // The second back press shows a new dialog, which getLatestDialog now returns.
            buttonLabelled((AlertDialog) ShadowDialog.getLatestDialog(), "Close").performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
        } finally {
            // the gallery's table outlives the test's application
            galleryTable().delete(record.getKey());
        }
    }

    /** A screen turned while the puzzle is open leaves its old self behind: sharing the solved puzzle opens one share sheet. */
    @Test
    public void sharingASolvedPuzzleAfterTurningTheScreenOpensOneShareSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageRecord record = addGalleryPicture(app);
        try {
            ActivityController<PuzzleActivity> controller =
                    Robolectric.buildActivity(PuzzleActivity.class, puzzleIntent(app)).setup();
            // The first instance's pieces are waited for before recreate, so it has finished
            // loading when it is replaced.
            showPuzzle(app, controller);
            // recreate() tears down the old instance and builds a new one on the same controller;
            // showPuzzle returns the new one.
            PuzzleActivity screen = showPuzzle(app, controller.recreate());

            // the user drags each piece to its place
            RecyclerView grid = screen.findViewById(ViewIds.puzzle_gridview);
            // For each target position, finds the piece whose original position it is and swaps it
            // in. The puzzle is read again on each pass because swaps reorder it. A placed piece
            // is never moved again, because each later swap takes a piece whose original position
            // is a later target.
            for (int to = 0; to < grid.getAdapter().getItemCount(); to++) {
                Puzzle puzzle = ((PuzzlePieceAdapter) grid.getAdapter()).getPuzzle();
                for (int from = 0; from < puzzle.getPieceCount(); from++) {
                    // A piece already at its place has from == to and is skipped. For example, if
                    // position 0 holds the piece from 3 and position 2 holds the piece from 0,
                    // then for to = 0 the swap is (2, 0).
                    if (from != to && puzzle.getPiece(from).getOriginalPosition() == to) {
                        screen.onPiecesSwapped(from, to);
                        // Idled after each swap so the screen handles the change before the next
                        // one.
                        ShadowLooper.idleMainLooper();
                    }
                }
            }
            View share = screen.findViewById(ViewIds.bottomtoolbar).findViewById(R.id.menuid_puzzle_share);
            // Sharing is enabled only once every piece is in place.
            assertTrue(share.isEnabled());
            // Drains every activity start recorded so far, so the assertions after the click see
            // only the click's.
            while (shadowOf(app).getNextStartedActivity() != null) { }

            share.performClick();
            ShadowLooper.idleMainLooper();
            // The first start after the click must be a chooser.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
            // No second activity may have been started by the same click.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            galleryTable().delete(record.getKey());
        }
    }

    /** Adds a picture to the gallery, from which the puzzle takes its picture. */
    private static StorageRecord addGalleryPicture(Application app) throws Exception {
        File picture = new File(app.getFilesDir(), "puzzle.jpg");
        // A solid red 300 by 400 picture, written as a quality-90 JPEG into the app's files
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Table table = galleryTable();
        // The table is opened before a record is made and inserted.
        table.open();
        StorageRecord record = table.newRecord();
        record.setField(table.getColumnIndex("media_type"), "picture");
        record.setField(table.getColumnIndex("item_path"), "file://" + picture.getAbsolutePath());
        table.insert(record);
        return record;
    }

    private static Table galleryTable() {
        // Content source 2048, fetched from the Controller singleton's content store.
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        return gallery.getTable();
    }

    /** The puzzle screen's intent, as the app's navigator makes it. */
    private static Intent puzzleIntent(Application app) {
        AndroidDisplayManager navigator = (AndroidDisplayManager) Controller.getInstance().getDisplayManager();
        // The activity class comes from the app's own screen mapping, so the test uses the same
        // class the app would start.
        return new Intent(app, navigator.getScreenClass(Controller.ScreenID.PUZZLE_SCREEN_ID));
    }

    /** Waits for the pieces of the opened puzzle. */
    private static PuzzleActivity showPuzzle(Application app, ActivityController<PuzzleActivity> controller) throws InterruptedException {
        PuzzleActivity screen = controller.get();

        RecyclerView grid = screen.findViewById(ViewIds.puzzle_gridview);
        // Up to 100 rounds, each sleeping 50 ms and idling 1 s of looper time, so about 5 s of
        // real waiting.
        for (int i = 0; i < 100 && (grid.getAdapter() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // A timeout fails here with a clear assertion rather than a NullPointerException below.
        assertNotNull(grid.getAdapter());
        int rows = app.getResources().getInteger(R.integer.puzzle_rows_count);
        int columns = app.getResources().getInteger(R.integer.puzzle_columns_count);
        // One grid item per piece, rows times columns, both read from the integer resources.
        assertEquals(rows * columns, grid.getAdapter().getItemCount());
        // The spinner must be INVISIBLE, not GONE or VISIBLE, once the pieces are shown.
        assertEquals(View.INVISIBLE, screen.findViewById(ViewIds.puzzle_spinner).getVisibility());
        return screen;
    }

    private static Button buttonLabelled(AlertDialog dialog, String label) {
        // Looks at the positive, negative and neutral buttons in that order; the first whose text
        // matches wins, and missing buttons are skipped.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && label.equals(button.getText().toString())) {
                return button;
            }
        }
        // Fails the test, naming the label, when no button matches.
        throw new AssertionError("no button " + label);
    }
}
