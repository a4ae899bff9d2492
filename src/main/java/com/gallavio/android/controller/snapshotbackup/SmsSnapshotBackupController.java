/*
 * Configures the generic snapshot backup for SMS messages. Entries are read through SmsRepository,
 * files get the SMS prefix and smsbk extension, and last-backup info is kept under an SMS notifier
 * key. The backup counts as enabled only with both SMS permission and the autobackup setting; with
 * the setting alone it is reported as pending.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.controller.SMSSnapshot;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.SmsRepository;

public class SmsSnapshotBackupController extends com.gallavio.android.controller.snapshotbackup.SnapshotBackupController<SMSSnapshot> {

    /**
     * Builds and initializes a controller for SMS, with SMS-specific settings.
     *
     * @param context used to read the SMS entries and check permissions.
     */
    public SmsSnapshotBackupController(Context context) {
        // Each startBackup call invokes this supplier, so SMS entries are read fresh for every
        // run.
        super(context, () -> new SmsRepository(context).readSmsEntries().map(SMSSnapshot::new),
                () -> SnapshotBackupController.buildFileName("SMS", "smsbk"),
                new SmsBackupSettings(context),
                new SmsBackupStore());
    }

    private static class SmsBackupStore implements BackupStore<SMSSnapshot> {

        @Override
        public void saveLastBackupInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put("SMS_LAST_BACKUP_STORE_KEY", info);
        }

        @Override
        public SnapshotBackupInfo getLastBackupInfo() {
            return Controller.getInstance().getNotifier().getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(SMSSnapshot collection) {
            // Records the current time in milliseconds and the number of SMS entries in the
            // snapshot.
            return new SnapshotBackupInfo(System.currentTimeMillis(), collection.getEntries().size());
        }
    }

    private static class SmsBackupSettings implements BackupSettings {

        private Context context;
        private Configuration configuration;

        /**
         * Initializes the backup settings with the given context.
         */
        SmsBackupSettings(Context context) {
            this.context = context;
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isEnabled() {
            boolean hasPermission = PermissionManager.PermissionChecker.create(context).hasSmsPermission();
            // Read through Controller on each call rather than the stored configuration field, so
            // the check uses whatever configuration the controller currently returns.
            boolean isEnabled = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
            return hasPermission && isEnabled;
        }

        @Override
        public void reset() {
            // Switching off and saving also clears the pending state, since isBackupPending
            // requires the setting on.
            setEnabled(false);
        }

        @Override
        public boolean isBackupPending() {
            boolean hasPermission = PermissionManager.PermissionChecker.create(context).hasSmsPermission();
            boolean isEnabled = Controller.getInstance().getConfiguration().isSmsAutobackupEnabled();
            // Example: with the setting on and permission denied, this is true and isEnabled is
            // false; granting the permission flips both.
            return !hasPermission && isEnabled;
        }

        @Override
        public void setEnabled(boolean value) {
            configuration.setSmsAutobackupEnabled(value);
            configuration.save();
        }
    }
}
