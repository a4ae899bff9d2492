/*
 * Wires the audio media type into the app. It creates the thumbnail view for each display variant
 * and the key extractor that maps storage records to media-store file paths, and it supplies the
 * public music directory and the external audio content URI. Every create method casts the
 * ScreenContext to Activity, so callers must pass an Activity. The list, detail and small variants
 * use MusicTrackThumbnailView, the placeholder uses AudioLabelThumbnailView, the fullscreen
 * variant uses AudioRowThumbnailView and the tiny variant uses MusicThumbnailView; no grid
 * thumbnail is provided.
 */
package com.gallavio.android.media.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;

import app.cache.audio.AudioSource;
import app.media.ItemKeyExtractor;

import java.io.File;

public class AudioMediaFactory extends AudioSource {

    @Override
    public Object getPayload(StorageRecord record) {
        // A new fragment is returned on each call, and the record is not used.
        return new SourceHolderFragment();
    }

    @Override
    public Object getConfig() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createListThumbnail(ScreenContext screenContext) {
        // Only the list thumbnail calls disableMarks when it is created; the detail and small
        // variants are returned without it.
        MediaThumbnailView thumbnail = new MusicTrackThumbnailView((Activity) screenContext);
        thumbnail.disableMarks();
        return thumbnail;
    }

    @Override
    public ThumbnailView createDetailThumbnail(ScreenContext screenContext) {
        return new MusicTrackThumbnailView((Activity) screenContext);
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenContext screenContext) {
        // The audio type has no grid variant and returns null here.
        return null;
    }

    @Override
    public int getSortOrder() {
        return 3;
    }

    @Override
    public ThumbnailView createPlaceholderThumbnail(ScreenContext screenContext) {
        return new AudioLabelThumbnailView((Activity) screenContext);
    }

    @Override
    public ThumbnailView createFullscreenThumbnail(ScreenContext screenContext) {
        return new AudioRowThumbnailView((Activity) screenContext);
    }

    @Override
    public ThumbnailView createSmallThumbnail(ScreenContext screenContext) {
        return new MusicTrackThumbnailView((Activity) screenContext);
    }

    @Override
    public File getStorageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public ItemKeyExtractor createKeyExtractor(Controller controller, Object contextObject) {
        // contextObject must be an Android Context, because it is cast before the
        // AudioFileResolver is built.
        return new AudioFileResolver(controller, (Context) contextObject);
    }

    @Override
    public ThumbnailView createTinyThumbnail(ScreenContext screenContext) {
        return new MusicThumbnailView((Activity) screenContext);
    }

}
