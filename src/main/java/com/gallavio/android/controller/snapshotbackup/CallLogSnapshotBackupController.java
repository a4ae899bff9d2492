/*
 * Configures the generic snapshot backup for the call log. Entries come from CallLogRepository,
 * files use the Call_Log prefix and callbk extension, and last-backup info is stored under a
 * call-log notifier key. Whether the backup counts as enabled depends on both the saved setting
 * and the call log permission.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.CallLogRepository;

public class CallLogSnapshotBackupController extends SnapshotBackupController<CallLogSnapshot> {

    /**
     * Builds and initializes a controller for the Call Log, with Call Log-specific settings.
     */
    public CallLogSnapshotBackupController(Context context) {
        // A new CallLogRepository is built for each backup run, since each startBackup call
        // invokes this supplier.
        super(context, () -> new CallLogRepository(context).getCallLogs().map(CallLogSnapshot::new),
                () -> SnapshotBackupController.buildFileName("Call_Log", "callbk"),
                new CallLogBackupSettings(context),
                new CallLogBackupStore());
    }

    private static class CallLogBackupStore implements BackupStore<CallLogSnapshot> {
        @Override
        public void saveLastBackupInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put("CALL_LOG_LAST_BACKUP_STORE_KEY", info);
        }

        @Override
        public SnapshotBackupInfo getLastBackupInfo() {
            return Controller.getInstance().getNotifier().getOptional("CALL_LOG_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class)
                    .orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(CallLogSnapshot collection) {
            int entries = collection.getEntries().size();
            return new SnapshotBackupInfo(System.currentTimeMillis(), entries);
        }
    }

    private static class CallLogBackupSettings implements BackupSettings {

        Context context;
        Configuration configuration;

        CallLogBackupSettings(Context context) {
            this.context = context;
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isEnabled() {
            // Enabled only when the permission is granted and the setting is on. A switched-on
            // setting without permission counts as pending instead.
            boolean hasPermission = PermissionManager.PermissionChecker.create(context).hasCallLogPermission();
            boolean isEnabled = configuration.isCallLogBackupEnabled();
            return hasPermission && isEnabled;
        }

        @Override
        public void reset() {
            // Turns the setting off and saves it, which also clears any pending state because
            // isBackupPending needs the setting on.
            setEnabled(false);
        }

        @Override
        public boolean isBackupPending() {
            boolean hasPermission = PermissionManager.PermissionChecker.create(context).hasCallLogPermission();
            boolean isEnabled = configuration.isCallLogBackupEnabled();
            // True exactly when the setting is on but the permission is missing, so isEnabled and
            // isBackupPending are never both true.
            return !hasPermission && isEnabled;
        }

        @Override
        public void setEnabled(boolean v) {
            configuration.setCallLogBackupEnabled(v);
            configuration.save();
        }
    }
}
