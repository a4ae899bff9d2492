/*
 * Sends the broadcast that the download notification's buttons send to
 * DownloadTransferViewIntentReceiver, carrying PauseIntent or PlayIntent under
 * "EXTRA_VIEW_INTENT". It then polls TransferControlStore until the status changes. The test ends
 * by resetting the store to Playing, so that a later test does not start with a paused queue.
 */
package com.gallavio.android.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.gallavio.folders.TestSapiServer;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.pending.TransferControlStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download notification's pause and resume buttons: their broadcast pauses the download queue, and resume plays it again. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTransferViewIntentReceiverTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void stop() {
        TransferControlStore.getInstance().save(TransferControlStatus.Playing);
    }

    /** The broadcast that the notification's action sends. */
    private static void press(java.io.Serializable viewIntent) {
        // The intent names the receiver class explicitly, so it is delivered to that receiver
        // without any action filter.
        Intent broadcast = new Intent(RuntimeEnvironment.getApplication(), DownloadTransferViewIntentReceiver.class)
                .putExtra("EXTRA_VIEW_INTENT", viewIntent);
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
    }

    @Test
    public void pauseAndResumeControlTheQueue() {
        press(PauseIntent.INSTANCE);
        // The broadcast may be handled after sendBroadcast returns, so the test polls the stored
        // status before asserting it.
        TestSapiServer.waitFor(() -> TransferControlStore.getInstance().load() == TransferControlStatus.Paused);
        assertEquals(TransferControlStatus.Paused, TransferControlStore.getInstance().load());

        press(PlayIntent.INSTANCE);
        TestSapiServer.waitFor(() -> TransferControlStore.getInstance().load() == TransferControlStatus.Playing);
        assertEquals(TransferControlStatus.Playing, TransferControlStore.getInstance().load());
    }
}
