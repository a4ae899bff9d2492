/*
 * Backs up and restores the list of installed apps on top of SnapshotBackupScreen. It supplies an
 * AppListBackupController and fills the backup and restore texts from that controller's state. A
 * restore can start in two ways: onRestoreRequested opens the item picker so the user chooses one
 * backup file, and an AppListSnapshotEvent on the controller's event stream hides any dialogs and
 * opens the restore screen with that event's snapshot. hasPermission returns true unconditionally
 * and onRestoreDone is empty.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;
import app.messages.ErrorMessageMapper;

import com.gallavio.android.controller.AppListBackupController;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.BaseSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class AndroidAppListBackupScreen extends SnapshotBackupScreen {

    @Override
    protected void subscribeToEvents(Observable<BaseSnapshotBackupController.ControllerResult> events) {
        // The base subscriptions on the shared event stream are set up first; this override only
        // adds a handler for app-list snapshot events.
        super.subscribeToEvents(events);

        // Kept in the lifecycle subscription container next to the base class's subscriptions, and
        // stream errors go to DisposableUtils.LOG_ERROR.
        getLifecycleSubscriptions().add(
            events.ofType(AppListBackupController.AppListSnapshotEvent.class).subscribe(event -> {
                // Dialogs are hidden before navigating so none are left over this screen once the
                // restore screen opens.
                hideDialogs();
                openRestoreScreen(event.getSnapshot());
            }, DisposableUtils.LOG_ERROR)
        );
    }

    @Override
    protected BaseSnapshotBackupController createController() {
        // The controller gets this screen and the inherited actionSubject.
        return new AppListBackupController(this, actionSubject);
    }

    @Override
    protected void onRestoreRequested() {
        MessageResolver resolver = Controller.getInstance().getCoreServices();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = resolver.lookup("sms_pick_backup_action");
        String message = resolver.lookup("sms_pick_backup_title");
        String selectedMessage = resolver.lookup("sms_pick_backup_title_selected");
        // Both titles are resolved once and captured by the lambda: a selection count of 0 gives
        // the pick title, and any other count gives the selected title.
        config.pageTitleSupplier =
                (selectedItems) -> selectedItems == 0 ? message : selectedMessage;
        // Only one item can be selected
        config.isSingleItem = true;
        // The "appbk" string passed to the filter is the only difference from the call-log
        // screen's picker setup, which passes "callbk".
        config.extensionsFilter = new ExtensionsFilter("", 0, "appbk");
        config.emptyViewTitle = resolver.lookup("sms_pick_backup_empty_title");
        config.emptyViewMessage = resolver.lookup("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.backup_folder_empty_brand;

        Map<String, Object> requestParams = new HashMap<>();
        // The picker reads its config and the refreshable id under these string keys; 256 and the
        // request code 6 are passed on as given.
        requestParams.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        requestParams.put("AndroidPickItemsFromSource_refreshableId", 256);

        Controller.getInstance().getUiState().showScreenForResult(
                Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, requestParams, 6, this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_BACKUP_SCREEN;
    }

    @Override
    protected boolean hasPermission() {
        return true;
    }

    @Override
    protected void onRestoreDone() {
    }

    private void openRestoreScreen(AppListSnapshot snapshot) {
        Bundle bundle  = new Bundle();
        bundle.putSerializable("PARAM_RESTORE_APPLICATIONS", snapshot);
        Controller.getInstance().getUiState().showScreen(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, bundle);
    }

    @Override
    protected void applyState(BaseSnapshotBackupController state) {
        MessageResolver resolver = Controller.getInstance().getCoreServices();
        String backupDescriptionKey;
        String backupSubdescriptionKey;
        // The auto-backup flag picks either the _auto_on or the _auto_off pair of description
        // keys.
        boolean isAutoBackupEnabled = state.isBackupEnabled();
        if (isAutoBackupEnabled) {
            backupDescriptionKey = "applist_backup_page_backup_description_auto_on";
            backupSubdescriptionKey = "applist_backup_page_backup_subdescription_auto_on";
        } else {
            backupDescriptionKey = "applist_backup_page_backup_description_auto_off";
            backupSubdescriptionKey = "applist_backup_page_backup_subdescription_auto_off";
        }

        SnapshotBackupInfo backupInfo = state.getBackupInfo();

        // The app name goes into the template first, then ${DATE} and ${ITEMS} are replaced. With
        // no backup info both become empty strings; with info holding 42 items, "${ITEMS}" becomes
        // "42".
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
                .setText(resolver.lookup("applist_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription))
                .setText(resolver.lookup("applist_backup_page_restore_subdescription"));
    }
}
