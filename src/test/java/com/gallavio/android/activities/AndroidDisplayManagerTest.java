/*
 * Checks that a wait dialog is never left showing when one worker thread both shows and dismisses
 * it before the main looper runs. The dismissal is made with the code that showProgressDialog
 * returned, and the looper is drained only after the thread has ended.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A background job shows its wait dialog and ends before the screen has drawn it: the dialog goes with the job. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDisplayManagerTest {

    @Test
    public void aWaitDialogDismissedBeforeItIsShownIsNeverShown() throws Exception {
        AndroidDisplayManager navigator = (AndroidDisplayManager) AndroidDisplayManager.getDisplayManager(RuntimeEnvironment.getApplication());
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Thread job = new Thread(() -> {
            int code = navigator.showProgressDialog(screen, "Please wait");
            navigator.dismissProgressDialog(screen, code);
        });
        job.start();
        job.join();
        // The queued main-thread work runs only now, so the show and the dismiss are both pending
        // together; a fragment tagged "dialog" here would mean the show ran after its dismissal.
        ShadowLooper.idleMainLooper();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
