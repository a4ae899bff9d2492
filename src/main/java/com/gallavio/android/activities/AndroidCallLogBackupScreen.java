/*
 * Backs up and restores the call log on top of SnapshotBackupScreen, using a
 * CallLogBackupController. It fills the backup texts from the controller state, shows only the
 * restore description, and hides the restore subdescription. On a restore request it opens the
 * item picker in single-selection mode for "callbk" backups. Permission work goes through
 * PermissionManager: hasPermission checks call-log access, and onRestoreDone requests it.
 */
package com.gallavio.android.activities;

import android.view.View;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;
import app.messages.ErrorMessageMapper;

import com.gallavio.android.controller.BaseSnapshotBackupController;
import com.gallavio.android.controller.CallLogBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity is used to show informations about the call log backup.
 */
public class AndroidCallLogBackupScreen extends SnapshotBackupScreen {

    @Override
    protected void applyState(BaseSnapshotBackupController state) {
        MessageResolver resolver = Controller.getInstance().getCoreServices();
        String backupDescriptionKey;
        String backupSubdescriptionKey;
        // The auto-backup flag picks either the _auto_on or the _auto_off pair of description
        // keys.
        boolean isAutoBackupEnabled = state.isBackupEnabled();
        if (isAutoBackupEnabled) {
            backupDescriptionKey = "call_log_page_backup_description_auto_on";
            backupSubdescriptionKey = "call_log_page_backup_subdescription_auto_on";
        } else {
            backupDescriptionKey = "call_log_page_backup_description_auto_off";
            backupSubdescriptionKey = "call_log_page_backup_subdescription_auto_off";
        }

        SnapshotBackupInfo backupInfo = state.getBackupInfo();

        // The app name goes into the template first, then ${DATE} and ${ITEMS} are replaced from
        // the backup info. Without info both become empty strings; with 120 logged calls,
        // "${ITEMS}" becomes "120".
        String subdescription = ErrorMessageMapper.getMessageWithAppName(resolver, backupSubdescriptionKey);
        subdescription = StringUtils.replaceAllOccurrences(subdescription, "${DATE}",
                backupInfo != null ? formatDate(backupInfo.getTimestamp()) : "");
        subdescription = StringUtils.replaceAllOccurrences(subdescription, "${ITEMS}",
                backupInfo != null ? String.valueOf(backupInfo.getItems()) : "");

        ((TextView) findViewById(R.id.snapshot_page_backup_description))
            .setText(ErrorMessageMapper.getMessageWithAppName(resolver, backupDescriptionKey));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription))
            .setText(subdescription);

        ((TextView) findViewById(R.id.snapshot_page_restore_description))
                .setText(resolver.lookup("callog_backup_page_restore_description"));
        TextView restoreSubdescriptionField =
                (TextView) findViewById(R.id.snapshot_page_restore_subdescription);
        // This screen has a single line of restore text, so the subdescription view is removed
        // from the layout entirely rather than left empty.
        restoreSubdescriptionField.setVisibility(View.GONE);
    }

    @Override
    protected BaseSnapshotBackupController createController() {
        // The controller gets this screen and the inherited actionSubject.
        return new CallLogBackupController(this, actionSubject);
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
        // The "callbk" string passed to the filter is the only difference from the app-list
        // screen's picker setup, which passes "appbk".
        config.extensionsFilter = new ExtensionsFilter("", 0, "callbk");
        config.emptyViewTitle = resolver.lookup("sms_pick_backup_empty_title");
        config.emptyViewMessage = resolver.lookup("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.backup_folder_empty_brand;

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        // The picker reads its config and the refreshable id under these string keys; 256 and the
        // request code 6 are passed on as given.
        requestParams.put("AndroidPickItemsFromSource_refreshableId", 256);

        Controller.getInstance().getUiState().showScreenForResult(
                Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, requestParams, 6, this);
    }

    @Override
    protected boolean hasPermission() {
        // A fresh checker is created on each call, so the answer reflects the current grant state.
        return PermissionManager.PermissionChecker
            .create(this)
            .hasCallLogPermission();
    }

    @Override
    protected void onRestoreDone() {
        // Once a restore is done, the call-log permission is requested through a new
        // PermissionRequester for this activity.
        PermissionManager.PermissionRequester
            .create(this)
            .requestCallLogPermission();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CALL_LOG_BACKUP_SCREEN;
    }
}
