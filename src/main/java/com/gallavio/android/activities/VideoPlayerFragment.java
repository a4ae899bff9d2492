package com.gallavio.android.activities;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.Progress;

import java.util.Vector;

/**
 * Preview page of a video: its preview image; tapping it plays the video with the video type's
 * screen controller, for which the page is the screen.
 */
public class VideoPlayerFragment extends PlayableItemSourceHolderFragment implements OpenItemScreen {

    private OpenItemScreenController videoController;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image)).setSingleTapListener(this::openItem);
    }

    /**
     * Plays the video: one on the phone at once, one in the cloud once it is downloaded.
     */
    @Override
    protected void openItem() {
        if (videoController == null) {
            videoController = MediaTypePluginRegistry.findPlugin("video").getActionHandler();
            videoController.setSource(getAppSource());
            videoController.setController(getController());
            MatrixCursor video = new MatrixCursor(new String[] {"_id"});
            video.addRow(new Object[] {getItemId()});
            videoController.updatePlayback(new CursorUtils(video));
            videoController.onResume();
            videoController.setScreen(this);
        }
        videoController.onAction();
    }

    @Override
    public void onDestroyView() {
        if (videoController != null) {
            videoController.onDestroyScreen();
            videoController = null;
        }
        super.onDestroyView();
    }

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_COLLECTION_SCREEN_ID;
    }

    @Override
    public void close() {
        getActivity().finish();
    }

    // What the page does not show: the item's details, progress, status and sync state.

    @Override
    public void showItemInfo(String mediaName, Long mediaType, Vector<String> options, Vector<String> values,
                             String guid, String[] suggestedApps, boolean empty) {
    }

    @Override
    public void setActionListener(OpenItemListener listener, int buttonIndex) {
    }

    @Override
    public void showSourceItem(SourceContext src, StorageRecord sourceRecord) {
    }

    @Override
    public void showDetails() {
    }

    @Override
    public void hideDetails() {
    }

    @Override
    public void updateProgress(int num, int progress) {
    }

    @Override
    public void setStatusMessage(String text) {
    }

    @Override
    public void setTotal(int total) {
    }

    @Override
    public void setSyncableState(boolean visible) {
    }

    @Override
    public void setPagingEnabled(boolean value) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void reloadItem() {
    }

    @Override
    public void showPreviewReady() {
    }

    @Override
    public void onStateChanged(OpenItemState itemState) {
    }

    @Override
    public void onProgress(Progress progress) {
    }

    @Override
    public void onSyncEnabledChanged(boolean syncEnabled) {
    }
}
