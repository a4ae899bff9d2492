/*
 * Configures the generic snapshot backup for the list of user-installed apps. The snapshot comes
 * from AppInfoLoader, files are named with the App_list prefix and appbk extension, and the
 * last-backup info is kept under its own notifier key. The enabled flag lives in the shared
 * Configuration and is saved on every change.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.AppInfoLoader;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

public class AppListSnapshotBackupController extends SnapshotBackupController<AppListSnapshot> {

    /**
     * Builds and initializes a controller for the App List, with App List-specific settings.
     */
    public AppListSnapshotBackupController(Context context) {
        // Suppliers are passed rather than values, so the app list is loaded and the file name
        // built each time startBackup runs, not at construction.
        super(context, () -> AppInfoLoader.getUserInstalledApps(context).map(AppListSnapshot::new),
                () -> SnapshotBackupController.buildFileName("App_list", "appbk"),
                new AppListBackupSettings(),
                new AppListBackupStore());
    }

    private static class AppListBackupStore implements BackupStore<AppListSnapshot> {
        @Override
        public void saveLastBackupInfo(SnapshotBackupInfo info) {
            Controller.getInstance().getNotifier().put("APP_LIST_LAST_BACKUP_STORE_KEY", info);
        }

        @Override
        public SnapshotBackupInfo getLastBackupInfo() {
            return Controller.getInstance().getNotifier().getOptional("APP_LIST_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class)
                    .orElse(null);
        }

        @Override
        public SnapshotBackupInfo createInfo(AppListSnapshot collection) {
            // The entry count and the current wall-clock time in milliseconds form the recorded
            // info.
            int entries = collection.getEntries().size();
            return new SnapshotBackupInfo(System.currentTimeMillis(), entries);
        }
    }

    private static class AppListBackupSettings implements BackupSettings {

        Configuration configuration;

        AppListBackupSettings() {
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isEnabled() {
            return configuration.isAppListBackupEnabled();
        }

        @Override
        public void setEnabled(boolean value) {
            configuration.setAppListBackupEnabled(value);
            configuration.save();
        }

        @Override
        public void reset() {

        }

        @Override
        public boolean isBackupPending() {
            // isEnabled checks no permission here, and this never reports a pending backup.
            return false;
        }
    }
}
