/*
 * Checks that a transfer's monitor, stopped while a progress notification is still running and
 * then started again at once, ends with one thread telling progress, not two. RecordingTransfer
 * spins inside every notifyProgress call until the test sets letGo, so the stop and restart land
 * while the old monitor thread is mid-call. Each finished call records its thread's name in a
 * concurrent set. The test clears that set once the backlog has drained and counts the distinct
 * names seen over the next half second.
 */
package com.altarel.IMP.transfermanager.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.IMP.ui.application.AppSession;

import app.curation.DownloadTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The monitor that samples a transfer's speed and tells its progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferMonitorTest {

    /** A transfer that records which monitor threads tell its progress; the first telling waits until let go. */
    private static class RecordingTransfer extends Transfer {
        /**
         * Names of the threads that finished notifyProgress. Being a set, repeated calls from one
         * thread count once. Being concurrent, monitor threads can add while the test thread
         * clears it.
         */
        final Set<String> telling = ConcurrentHashMap.newKeySet();
        /**
         * Counts down on the first notifyProgress call, which tells the test that a monitor thread
         * is inside the call before it stops monitoring.
         */
        final CountDownLatch firstTelling = new CountDownLatch(1);
        /**
         * Volatile so the spinning monitor thread sees the test thread's write. Every call spins
         * while it is false, not just the first one.
         */
        volatile boolean letGo;

        @Override
        public int getTimeRemaining() {
            return 0;
        }

        @Override
        public void onProgress(DownloadTask task) {
        }

        @Override
        public void onFailed(DownloadTask task, Exception ex) {
        }

        @Override
        public void onComplete(DownloadTask task) {
        }

        @Override
        public void notifyProgress() {
            // Runs on each call, but only the first matters: further countDown calls on a latch
            // already at zero do nothing.
            firstTelling.countDown();
            while (!letGo) {
                Thread.onSpinWait();
            }
            telling.add(Thread.currentThread().getName());
        }
    }

    @After
    public void tearDown() {
        // Shuts down the monitor's executor and clears the session's application, so the next test
        // starts with no monitor thread and without this test's application.
        TransferMonitor.shutdownExecutor();
        AppSession.getInstance().setApplication(null);
    }

    /** Monitoring stopped while it tells the progress and started again at once runs on one thread only. */
    @Test
    public void aRestartLeavesOneMonitorRunning() throws Exception {
        // The session's application is set before the transfer and its tracker are built; tearDown
        // clears it again.
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
        RecordingTransfer transfer = new RecordingTransfer();
        transfer.tracker.startMonitoring();
        // Waits up to ten seconds for a monitor thread to enter notifyProgress, where it now spins
        // on letGo.
        assertTrue(transfer.firstTelling.await(10, TimeUnit.SECONDS));

        // Stop and start while the first monitor thread is still spinning in notifyProgress. A
        // restart that left the old monitor alive would leave two threads telling progress.
        transfer.tracker.stopMonitoring();
        transfer.tracker.startMonitoring();
        transfer.letGo = true;
        // The first half second lets the held call and any queued calls finish. Clearing the set
        // afterwards means only the steady state after the restart is counted.
        Thread.sleep(500);
        transfer.telling.clear();
        Thread.sleep(500);
        transfer.tracker.stopMonitoring();

        // A single name means one monitor thread told progress during the second half second.
        assertEquals(1, transfer.telling.size());
    }
}
