/*
 * Video media-type plugin that supplies the player and preview fragments, picks a VideoThumbnail
 * variant for each size, points at the public Movies directory and the external video content URI,
 * and creates VideoQueryPlugin key extractors. Unlike the picture plugin, it makes upload previews
 * without reading any rotation.
 */
package com.gallavio.android.videothumbs;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionVideoPreviewFragment;
import com.gallavio.android.activities.VideoPlayerFragment;
import com.gallavio.android.media2.MediaThumbnailView;
import com.gallavio.android.picturethumbs.VideoMosaicThumbnail;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MediaStore2;

import app.media.ItemKeyExtractor;
import app.cache.video.VideoSource;

import java.io.File;

public class VideoMediaTypePlugin extends VideoSource {

    @Override
    public Object getPayload(StorageRecord record) {
        return new VideoPlayerFragment();
    }

    @Override
    public Object getConfig() {
        return new CollectionVideoPreviewFragment();
    }

    @Override
    public ThumbnailView createListThumbnail(ScreenContext ctx) {
        // Every factory casts the screen context to Activity, so a context of any other type
        // throws ClassCastException.
        return new VideoThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createDetailThumbnail(ScreenContext ctx) {
        return new VideoThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createPlaceholderThumbnail(ScreenContext ctx) {
        MediaThumbnailView ret = new VideoThumbnail((Activity)ctx);
        // Placeholders use a plain VideoThumbnail with marks disabled afterwards, unlike the list
        // and detail views.
        ret.disableMarks();
        return ret;
    }

    @Override
    public ThumbnailView createFullscreenThumbnail(ScreenContext ctx) {
        return new VideoThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createSmallThumbnail(ScreenContext ctx) {
        return new VideoMosaicThumbnail((Activity)ctx);
    }

    @Override
    public File getStorageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public boolean supportsUpload(MediaStore2 mediaStore, String itemLocalID, int width, int height, ScaleInfo si, Context context) {
        // This delegates entirely to MediaStore2.createPreview, whose result is returned as is.
        return mediaStore.createPreview(itemLocalID, width, height, si);
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenContext ctx) {
        MediaThumbnailView ret = new FullSizeVideoThumbnail((Activity)ctx);
        ret.disableMarks();
        return ret;
    }

    @Override
    public ThumbnailView createTinyThumbnail(ScreenContext ctx) {
        // Tiny thumbnails use the mosaic variant with its play icon hidden.
        return new VideoThumbnailNoPlayIcon((Activity)ctx);
    }

    @Override
    public int getSortOrder() {
        return 1;
    }

    @Override
    public ItemKeyExtractor createKeyExtractor(Controller controller, Object extra) {
        // The extra object must be a Context, or the cast throws.
        return new VideoQueryPlugin(controller, (Context)extra);
    }
}
