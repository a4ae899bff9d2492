package com.gallavio.android.work.snapshot;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.snapshotbackup.AppListSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.util.AppLogger;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the snapshot backup of every snapshot type whose backup is enabled, one after the other.
 */
public class SnapshotBackupWorker extends Worker {

    private static final String TAG = "SnapshotBackupWorker";

    public SnapshotBackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Called so the application is initialised before the controllers read the configuration.
        AppInitializer.getInstance();

        Context context = getApplicationContext();
        List<SnapshotBackupController<?>> controllers = Arrays.asList(
                new SmsSnapshotBackupController(context),
                new CallLogSnapshotBackupController(context),
                new AppListSnapshotBackupController(context));

        boolean failed = false;
        for (SnapshotBackupController<?> controller : controllers) {
            if (!controller.isEnabled()) {
                continue;
            }
            try {
                controller.startBackup().blockingAwait();
            } catch (Exception e) {
                // A twin backup means the same snapshot is already stored, which is not a failure.
                if (!(e.getCause() instanceof SnapshotBackupController.TwinBackupDetected)
                        && !(e instanceof SnapshotBackupController.TwinBackupDetected)) {
                    AppLogger.error(TAG, () -> "Snapshot backup failed", e);
                    failed = true;
                }
            }
        }
        return failed ? Result.retry() : Result.success();
    }
}
