package com.gallavio.android.activities;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;

import bd.com.robi.mydrive.R;

import app.media.MediaTypePluginRegistry;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.database.CursorUtils;

/**
 * Preview page of a video: its preview image; tapping it plays the video with the video type's
 * screen controller, for which the collection screen is the screen.
 */
public class VideoPlayerFragment extends PlayableItemSourceHolderFragment {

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
            videoController.setScreen((OpenItemScreen) getActivity());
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
}
