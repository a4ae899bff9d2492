/*
 * Runs the restore side of the WhatsApp action screen. The user taps start, confirms the
 * bandwidth-saver prompt and picks one backup item from the media source, and the chosen item is
 * then dispatched as a RestoreIntent. Progress, success and failure arrive through onStateChanged,
 * which shows a progress indicator while the restore runs; on either outcome it dismisses the
 * indicator, shows a toast and closes. The navigator and media source fetched in bindState are
 * used both to launch the picker and to look up its result, so they must be set before the button
 * is used.
 */
package com.gallavio.ui.whatsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;
import app.whatsapp.result.WhatsAppIntent;
import app.whatsapp.result.WhatsAppViewState;
import app.di.ServiceFactory;

import java.util.HashMap;

public class WhatsAppRestoreActionView extends WhatsAppBaseActionView {
    private final static int REQUEST_PICK_BACKUP = 1001;

    private SourceContext mediaSource;
    private ScreenNavigator screenNavigator;

    public WhatsAppRestoreActionView() {
    }

    private void bindState() {
        screenNavigator = ServiceFactory.getDisplayManager();
        mediaSource = ServiceFactory.getMediaSource();
    }

    private void onRestoreClicked() {
        // Without a connection nothing is prompted or picked.
        if (!checkConnection()) {
            return;
        }

        confirmWithBandwidthSaver(
            getResources().getString(R.string.whatsapp_action_restore_bws_message), this::pickBackupFile);
    }

    private void pickBackupFile(boolean useBws) {
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.doneActionMessage = getResources().getString(R.string.whatsapp_pick_backup_action);

        String whatsAppTitle = getResources().getString(R.string.whatsapp_pick_backup_title);
        String whatsAppTitleSelected = getResources().getString(R.string.whatsapp_pick_backup_title_selected);

        // The title depends on the selected count: 0 gives the plain pick title, and any other
        // count, such as 1, gives the selected-state title.
        config.pageTitleSupplier =
            num -> num != 0
                ? whatsAppTitleSelected
                : whatsAppTitle;

        // Restricts the listed items through an ExtensionsFilter built around chats.wabk.
        ExtensionsFilter extensionsFilter = new ExtensionsFilter("", 0, "chats.wabk");
        config.extensionsFilter = extensionsFilter;

        config.emptyViewTitle = getResources().getString(R.string.whatsapp_pick_backup_empty_title);
        config.emptyViewMessage = getResources().getString(R.string.whatsapp_pick_backup_empty_message);
        config.emptyViewIcon = 2131231346;

        HashMap<String, Object> params = new HashMap<>();
        // The config reaches the picker screen inside this parameter map, not as a direct
        // argument.
        params.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        params.put("AndroidPickItemsFromSource_refreshableId", 256);

        screenNavigator.showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
            params, REQUEST_PICK_BACKUP, (LifecycleScreen) this);
    }

    public static WhatsAppRestoreActionView newInstance() {
        return new WhatsAppRestoreActionView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks end here, so a restore is dispatched only for an OK result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PICK_BACKUP) {
            StorageRecord item = null;
            Bundle extras = null;
            if (data.getExtras() != null) {
                extras = data.getExtras();
                // Because isSingleItem is set, only the first id is used, and it is resolved in
                // the media source table bound in bindState.
                long[] itemIds = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
                if (itemIds != null) {
                    item = MediaMetadataUtils.findItem(itemIds[0], mediaSource.getTable());
                }
            }

            // A missing extras bundle, id array or item leaves item null, and then no restore
            // starts.
            if (item != null) {
                dispatchAction(new WhatsAppIntent.RestoreIntent(item));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_whats_app_restore_action_view, container, false);
        root.findViewById(R.id.whatsapp_action_restore_start_button).setOnClickListener(view -> onRestoreClicked());

        // Binding happens here, before the view is returned, so screenNavigator and mediaSource
        // are set before any click can reach pickBackupFile or a result can reach
        // onActivityResult.
        bindState();
        return root;
    }

    @Override
    public void onStateChanged(WhatsAppViewState state) {
        // States are tested in the order running, success, error, and a state that matches none
        // leaves the current UI unchanged. Both finished branches dismiss progress and close the
        // screen; they differ only in the toast and the error log.
        if (state.isRestoreRunning()) {
            showProgress(getResources().getString(R.string.whatsapp_restore_inprogress));
        } else if (state.isRestoreCompletedWithSuccess()) {
            dismissProgress();
            showToast(R.string.whatsapp_restore_completed);
            close();
        } else if (state.isRestoreCompletedWithError()) {
            AppLogger.error("WhatsAppRestoreActionView", () -> "Error during WhatsApp restore", state.getRestoreException());
            dismissProgress();
            showToast(R.string.whatsapp_restore_error);
            close();
        }
    }
}
