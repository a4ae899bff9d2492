/*
 * Tests the local item picker with AsyncTask work captured instead of run. setUp routes every
 * paused AsyncTask into the loads list, so a library load runs only when a test calls it. Each
 * test presents the dialog while the session holds a FragmentActivity, presses its right button
 * after idling the main looper, and reads the sorted selection. tearDown clears the activity, the
 * notification center and the application in the reverse order of setUp.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.NotificationCenter;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The dialog that picks local items, with the library's load held back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalItemsFilterDialogTest {

    /**
     * Runnables handed to the AsyncTask executor, in submission order. None of them runs until a
     * test calls run on it.
     */
    private final List<Runnable> loads = new ArrayList<Runnable>();
    private LocalItemsFilterDialog dialog;

    @Before
    public void setUp() {
        // Must come before anything starts an AsyncTask; otherwise that task would go to the
        // default executor instead of this list.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        AppSession.getInstance().setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        dialog = new LocalItemsFilterDialog();
    }

    @After
    public void tearDown() {
        AppSession.getInstance().setActivity(null);
        NotificationCenter.release();
        AppSession.getInstance().setApplication(null);
    }

    private void pressDone() {
        // Idles the main looper first, so main-thread work queued by presenting the dialog runs
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getContentView().findViewById(R.id.right_button).performClick();
    }

    /** Done without a toggle hands back the preselection, unchanged. */
    @Test
    public void doneKeepsThePreselection() {
        MediaItem song = new MediaItem();
        song.setTitle("Song");
        // Presents with the song preselected. No toggle follows, so Done should hand back exactly
        // this one-item list.
        dialog.presentWithItems(Collections.singletonList(song), null);
        pressDone();

        assertEquals(Collections.singletonList(song), dialog.getSortedSelection());
        assertTrue(dialog.isUnchanged());
    }

    /** Closing the dialog before the library's items arrive leaves nothing to fill in later. */
    @Test
    public void itemsArrivingAfterDone() {
        // Acquires the library so that presenting with no preselection queues a load into loads.
        // MediaLibrary.release runs in finally even if a step throws.
        MediaLibrary.acquire(RuntimeEnvironment.getApplication());
        try {
            dialog.presentWithItems(null, null);
            pressDone();
            // Runs the held load only after Done, then idles so whatever it posts to the main
            // thread runs. The selection must still be empty afterwards.
            loads.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            MediaLibrary.release();
        }
        assertTrue(dialog.getSortedSelection().isEmpty());
    }
}
