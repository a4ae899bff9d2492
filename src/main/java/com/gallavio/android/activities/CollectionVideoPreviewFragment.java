package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.collection.SaveToDeviceAction;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Progress;

import java.io.File;
import java.util.Collections;

/**
 * Page of the collection previewer for a video: its preview image; tapping it downloads the video
 * to the phone and plays it in the user's video player once it is there.
 */
public class CollectionVideoPreviewFragment extends CollectionItemPreviewFragment implements DownloadMonitor.DownloadListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image)).setSingleTapListener(this::playVideo);
    }

    private void playVideo() {
        CollectionSource collection = getCollection();
        if (collection == null) {
            return;
        }
        DownloadMonitor.getInstance().registerListener(collection.getItemKey(getCollectionPosition()), this);
        new SaveToDeviceAction().saveToDevice(Collections.singletonList(getCollectionPosition()), collection, (ScreenContext) getPayload());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Downloads that end after the page is gone do not play it.
        if (getCollection() != null) {
            DownloadMonitor.getInstance().registerListener(getCollection().getItemKey(getCollectionPosition()), (DownloadMonitor.DownloadListener) null);
        }
    }

    /**
     * The video is on the phone: it plays.
     */
    @Override
    public void onFileReady(File file) {
        if (file == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Controller.getInstance().getPlatformHelper().toUri(file), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("CollectionVideoPreviewFragment", () -> "No player for the video", e);
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(Progress progress) {
    }

    @Override
    public void onFinished() {
    }
}
