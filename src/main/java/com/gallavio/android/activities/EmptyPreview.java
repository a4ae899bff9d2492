package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import bd.com.robi.mydrive.R;

/**
 * Preview page of a file that has a thumbnail or a preview image: the image stands for the file,
 * and tapping it opens the file.
 */
public class EmptyPreview extends PlayableItemSourceHolderFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View image = view.findViewById(R.id.openitem_image);
        if (image != null) {
            image.setOnClickListener(v -> openItem());
        }
    }
}
