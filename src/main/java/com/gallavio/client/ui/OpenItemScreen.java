/*
 * Contract for a screen that opens a single item. It shows item details and the source record,
 * wires action buttons to listeners, and reports transfer progress and status. It also inherits
 * lifecycle, resume and info bar callbacks.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.InfoBarController;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ResumableView;
import app.db.SourceContext;

import java.util.Vector;

/**
 * This view represents a screen for opening a file
 */
public interface OpenItemScreen extends ScreenContext, LifecycleScreen, ResumableView, InfoBarController.Listener {
    void showItemInfo(String mediaName, Long mediaType, Vector<String> options,
            Vector<String> values, String guid, String[] suggestedApps, boolean empty);

    /**
     * Binds the listener to the action button at the given index.
     */
    void setActionListener(OpenItemListener listener, int buttonIndex);

    void showSourceItem(SourceContext src, StorageRecord sourceRecord);

    void showDetails();

    void hideDetails();

    /**
     * Upload, download, network, space and pause conditions that an opened item can be in.
     */
    public enum OpenItemState {
        UPLOADING, VALIDATING, SAVING, NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD, NEED_NETWORK_TO_UPLOAD, NEED_NETWORK_TO_DOWNLOAD,
        NOT_ENOUGH_SPACE, NOT_ENOUGH_SPACE_SUBS_ENABLED,
        UPLOAD_PAUSED, DOWNLOAD_PAUSED, UPLOAD_PAUSED_BATTERY, DOWNLOAD_PAUSED_BATTERY,
        REMOTE_ITEM, DEFAULT_STATE, ITEMOVERMAXSIZE
    }

    public interface OpenItemListener {
        public abstract void onAction();
    }

    void close();

    /**
     * Reports progress for the item numbered num.
     */
    void updateProgress(int num, int progress);

    void setStatusMessage(String text);

    void setTotal(int total);

    void setSyncableState(boolean visible);

    void setPagingEnabled(boolean value);

    void onReady();

    /**
     * Shows the current item again, and tells that its preview has been downloaded.
     */
    void reloadItem();

    void showPreviewReady();
}
