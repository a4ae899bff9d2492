package com.gallavio.android.work.snapshot;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.util.AppLogger;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the automatic snapshot backups (SMS, call log, app list). The work runs once a day
 * and backs up each snapshot type whose backup is enabled.
 */
public class SnapshotBackupScheduler {

    private static final String TAG = "SnapshotBackupScheduler";

    private final Context context;

    /**
     * Keeps only the application context so a scheduler held past an activity does not retain it.
     */
    private SnapshotBackupScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SnapshotBackupScheduler create(Context context) {
        return new SnapshotBackupScheduler(context);
    }

    /**
     * KEEP leaves an already enqueued unique request untouched, so calling this on every start
     * does not reset the period.
     */
    public void schedule() {
        AppLogger.debug(TAG, () -> "Scheduling snapshot backup work");
        final PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(SnapshotBackupWorker.class, 24, TimeUnit.HOURS)
                        .addTag("SnapshotBackupWork")
                        // The backup files are imported and uploaded, so a network is required.
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "SnapshotBackupUniqueWorkName",
                ExistingPeriodicWorkPolicy.KEEP,
                request);
    }
}
