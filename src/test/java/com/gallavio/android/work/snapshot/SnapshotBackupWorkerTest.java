/*
 * Checks the daily snapshot backup in two steps. WorkManager is first initialized with an executor
 * that discards tasks, so scheduling only records the work, and the test checks that exactly one
 * unique work, tagged with the worker's class, exists. Then it stores an SMS, enables the SMS and
 * call-log backups, disables the app-list backup and calls the worker's doWork directly. Only the
 * SMS file may appear, the stored backup info must count one item, and a second run on unchanged
 * data must still succeed. @After clears the WorkManager delegate so later tests can initialize
 * their own.
 */
package com.gallavio.android.work.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.gallavio.android.activities.TableProvider;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily snapshot backup: the scheduler enqueues the daily work, and the worker backs up each enabled snapshot type (here SMS) and skips the others; a repeat of the same snapshot is no failure. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotBackupWorkerTest {

    /**
     * Parameters are built as in a normal start, but doWork is called directly, so the backup runs
     * and returns on the test thread.
     */
    private static ListenableWorker.Result runWorker(Application app) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, SnapshotBackupWorker.class.getName(), params);
        return ((SnapshotBackupWorker) worker).doWork();
    }

    @After
    public void resetWorkManager() {
        // Clears the process-wide WorkManager instance so the next test's initialize does not find
        // one already set.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void theWorkerBacksUpTheEnabledSnapshots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the manifest's startup provider sets WorkManager up before the app starts.
        WorkManagerImpl.setDelegate(null);
        // The executor r -> { } drops every task, so the scheduled work is stored but never run;
        // the worker is run by hand below.
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
        SnapshotBackupScheduler.create(app).schedule();
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SnapshotBackupUniqueWorkName").get();
        // Exactly one entry under the unique name shows that scheduling created a single daily
        // work.
        assertEquals(1, scheduled.size());
        assertTrue(scheduled.get(0).getTags().contains(SnapshotBackupWorker.class.getName()));

        TableProvider.smsInbox("Your parcel has arrived");
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setSmsAutobackupEnabled(true);
        configuration.setCallLogBackupEnabled(true);   // without the call-log permission it stays off
        configuration.setAppListBackupEnabled(false);

        assertEquals(ListenableWorker.Result.success(), runWorker(app));

        // Backup files are named type prefix + "_" + model + "_" + device id + extension, for
        // example SMS_<model>_<id>.smsbk.
        String device = "_" + Build.MODEL + "_" + configuration.getDeviceId();
        assertTrue(new File(app.getFilesDir(), "SMS" + device + ".smsbk").exists());
        assertFalse(new File(app.getFilesDir(), "Call_Log" + device + ".callbk").exists());
        assertFalse(new File(app.getFilesDir(), "App_list" + device + ".appbk").exists());
        SnapshotBackupInfo info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                .getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        // The single inbox SMS stored above is the only item the backup counts.
        assertEquals(1, info.getItems());

        // The next day nothing has changed: the same snapshot is already stored.
        assertEquals(ListenableWorker.Result.success(), runWorker(app));
    }
}
