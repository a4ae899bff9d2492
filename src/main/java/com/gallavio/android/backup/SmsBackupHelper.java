package com.gallavio.android.backup;

import android.content.Context;
import android.provider.Telephony;

import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.util.AppLogger;

/**
 * Runs the automatic SMS backup and helps the SMS restore to place messages in their threads.
 */
public class SmsBackupHelper {

    private static final String TAG = "SmsBackupHelper";

    private final Context context;

    public SmsBackupHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Backs up the SMS messages when the SMS backup is enabled and permitted. Blocks until the
     * backup is done, so it must run off the main thread. A backup identical to the last one is
     * not an error.
     */
    public void backup() {
        SnapshotBackupController<?> controller = new SmsSnapshotBackupController(context);
        if (!controller.isEnabled()) {
            return;
        }
        try {
            controller.startBackup().blockingAwait();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof SnapshotBackupController.TwinBackupDetected) {
                AppLogger.info(TAG, () -> "SMS backup already up to date");
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the id of the conversation thread with the given address, creating the thread when
     * it does not exist yet.
     */
    public static long getThreadId(Context context, String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
