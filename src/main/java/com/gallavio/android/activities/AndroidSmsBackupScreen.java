package com.gallavio.android.activities;

import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.android.controller.BaseSnapshotBackupController;
import com.gallavio.android.controller.SmsSnapshotRestoreController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity is used to show informations about the SMS backup.
 */
public class AndroidSmsBackupScreen extends SnapshotBackupScreen {

    @Override
    protected void applyState(BaseSnapshotBackupController state) {
        MessageResolver resolver = Controller.getInstance().getCoreServices();
        String appName = resolver.lookup("app_name");
        boolean isAutoBackupEnabled = state.isBackupEnabled();
        String backupDescriptionKey = isAutoBackupEnabled
                ? "sms_backup_page_backup_description_auto_on"
                : "sms_backup_page_backup_description_auto_off";
        String backupSubdescriptionKey = isAutoBackupEnabled
                ? "sms_backup_page_backup_subdescription_auto_on"
                : "sms_backup_page_backup_subdescription_auto_off";

        // Without backup info the placeholders are replaced by empty strings.
        SnapshotBackupInfo backupInfo = state.getBackupInfo();

        String subdescription = StringUtils.replaceAllOccurrences(resolver.lookup(backupSubdescriptionKey), "${APP_NAME}", appName);
        subdescription = StringUtils.replaceAllOccurrences(subdescription, "${DATE}",
                backupInfo != null ? formatDate(backupInfo.getTimestamp()) : "");
        subdescription = StringUtils.replaceAllOccurrences(subdescription, "${ITEMS}",
                backupInfo != null ? String.valueOf(backupInfo.getItems()) : "");

        ((TextView) findViewById(R.id.snapshot_page_backup_description))
                .setText(StringUtils.replaceAllOccurrences(resolver.lookup(backupDescriptionKey), "${APP_NAME}", appName));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription))
                .setText(subdescription);
        ((TextView) findViewById(R.id.snapshot_page_restore_description))
                .setText(resolver.lookup("sms_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription))
                .setText(resolver.lookup("sms_backup_page_restore_subdescription"));
    }

    @Override
    protected BaseSnapshotBackupController createController() {
        return new SmsSnapshotRestoreController(this, actionSubject);
    }

    @Override
    protected void onRestoreRequested() {
        MessageResolver resolver = Controller.getInstance().getCoreServices();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = resolver.lookup("sms_pick_backup_action");
        String message = resolver.lookup("sms_pick_backup_title");
        String selectedMessage = resolver.lookup("sms_pick_backup_title_selected");
        config.pageTitleSupplier =
                (selectedItems) -> selectedItems == 0 ? message : selectedMessage;
        // Only one item can be selected
        config.isSingleItem = true;
        // Only backups with the "smsbk" extension are offered for restore.
        config.extensionsFilter = new ExtensionsFilter("", 0, "smsbk");
        config.emptyViewTitle = resolver.lookup("sms_pick_backup_empty_title");
        config.emptyViewMessage = resolver.lookup("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.backup_folder_empty_brand;

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        requestParams.put("AndroidPickItemsFromSource_refreshableId", 256);

        Controller.getInstance().getUiState().showScreenForResult(
                Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, requestParams, 6, this);
    }

    @Override
    protected boolean hasPermission() {
        return PermissionManager.PermissionChecker
                .create(this)
                .hasSmsPermission();
    }

    @Override
    protected void onRestoreDone() {
        // After a restore, the SMS permission is requested so the restored messages can be read.
        PermissionManager.PermissionRequester
                .create(this)
                .requestSmsPermission();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SMS_BACKUP_SCREEN;
    }
}
