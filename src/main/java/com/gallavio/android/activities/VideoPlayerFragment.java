package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import bd.com.robi.mydrive.R;

/**
 * Preview page of a video: its preview image; tapping it plays the video.
 */
public class VideoPlayerFragment extends PlayableItemSourceHolderFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View image = view.findViewById(R.id.openitem_image);
        if (image != null) {
            image.setOnClickListener(v -> openItem());
        }
    }
}
