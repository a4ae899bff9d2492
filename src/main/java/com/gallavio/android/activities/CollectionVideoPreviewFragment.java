package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.gallavio.client.collection.CollectionSource;
import com.gallavio.util.AppLogger;

/**
 * Page of the collection previewer for a video: its preview image; tapping it plays the video in
 * the user's video player.
 */
public class CollectionVideoPreviewFragment extends CollectionItemPreviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(v -> playVideo());
    }

    private void playVideo() {
        CollectionSource collection = getCollection();
        if (collection == null) {
            return;
        }
        String url = collection.getItemUrl(getCollectionPosition());
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("CollectionVideoPreviewFragment", () -> "No player for the video", e);
        }
    }
}
