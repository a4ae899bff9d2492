package com.gallavio.android.activities.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The puzzle screen: a picture of the gallery is cut into shuffled pieces that the grid shows; leaving asks first. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    @Test
    public void puzzleScreenShowsThePiecesOfAGalleryPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getFilesDir(), "puzzle.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        Table table = gallery.getTable();
        table.open();
        StorageRecord record = table.newRecord();
        record.setField(table.getColumnIndex("media_type"), "picture");
        record.setField(table.getColumnIndex("item_path"), "file://" + picture.getAbsolutePath());
        table.insert(record);
        try {
            PuzzleActivity screen = showPuzzle(app);

            // leaving asks first: keeping on playing stays, closing ends the screen
            screen.onBackPressed();
            ShadowLooper.idleMainLooper();
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("If you close the puzzle now, your progress will be lost.",
                    ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
            buttonLabelled(warning, "Keep playing").performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            ShadowLooper.idleMainLooper();
            buttonLabelled((AlertDialog) ShadowDialog.getLatestDialog(), "Close").performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
        } finally {
            // the gallery's table outlives the test's application
            table.delete(record.getKey());
        }
    }

    /** Opens the puzzle as the app's navigator does and waits for the pieces. */
    private static PuzzleActivity showPuzzle(Application app) throws InterruptedException {
        AndroidDisplayManager navigator = (AndroidDisplayManager) Controller.getInstance().getDisplayManager();
        Intent intent = new Intent(app, navigator.getScreenClass(Controller.ScreenID.PUZZLE_SCREEN_ID));
        PuzzleActivity screen = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();

        RecyclerView grid = screen.findViewById(ViewIds.puzzle_gridview);
        for (int i = 0; i < 100 && (grid.getAdapter() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertNotNull(grid.getAdapter());
        int rows = app.getResources().getInteger(R.integer.puzzle_rows_count);
        int columns = app.getResources().getInteger(R.integer.puzzle_columns_count);
        assertEquals(rows * columns, grid.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, screen.findViewById(ViewIds.puzzle_spinner).getVisibility());
        return screen;
    }

    private static Button buttonLabelled(AlertDialog dialog, String label) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && label.equals(button.getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
