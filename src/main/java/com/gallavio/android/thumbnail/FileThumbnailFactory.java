/*
 * Supplies the file type's views to the file source: a thumbnail class for each size, the preview
 * payload and fragment, the download directory, and a key extractor that matches records against
 * the media store. Each create method casts its screen context to Activity, so each must be given
 * an Activity. getPayload builds a new holder and inflates a new view on each call, so no view is
 * shared between records.
 */
package com.gallavio.android.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.EmptyPreview;
import com.gallavio.android.activities.FilePreviewFragment;
import com.gallavio.android.activities.FileSourceHolder;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.client.ui.view.ThumbnailView;

import app.cache.file.FileSource;
import app.media.ItemKeyExtractor;

import java.io.File;

public class FileThumbnailFactory extends FileSource {

    private final Context context;

    public FileThumbnailFactory(Context context) {
        this.context = context;
    }


    @Override
    public Object getPayload(StorageRecord record) {
        // Records whose metadata already has a thumbnail or preview get an empty preview instead
        // of the generic file view.
        if (MediaMetadataUtils.hasThumbnailOrPreview(record)) {
            return new EmptyPreview();
        }
        final FileSourceHolder data = new FileSourceHolder();

        // The view is inflated without a parent and wrapped in a ValueHolder, then a VersionInfo,
        // before the holder takes it as its item view.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.file_thumbnail_view, null);
        data.setItemView(new VersionInfo(new ValueHolder(view)));
        return data;
    }

    @Override
    public Object getConfig() {
        return new FilePreviewFragment();
    }

    /**
     * List rows use the posted-date subtitle. Fullscreen uses the plain row, detail and small both
     * use the detail tile, and tiny uses the operation cover.
     */
    @Override
    public ThumbnailView createListThumbnail(ScreenContext context) {
        return new FileNameThumbnailView((Activity) context);
    }

    @Override
    public ThumbnailView createDetailThumbnail(ScreenContext context) {
        return new FileDetailThumbnailView((Activity) context);
    }

    @Override
    public ThumbnailView createPlaceholderThumbnail(ScreenContext context) {
        return new FileLabelCoverThumbnailView((Activity) context);
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenContext context) {
        return null;
    }

    @Override
    public ThumbnailView createFullscreenThumbnail(ScreenContext context) {
        return new FileRowThumbnailView((Activity) context);
    }

    @Override
    public ThumbnailView createSmallThumbnail(ScreenContext context) {
        return new FileDetailThumbnailView((Activity) context);
    }

    @Override
    public File getStorageDirectory() {
        // Points at the shared public Downloads directory on external storage, not an app-private
        // one.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public ThumbnailView createTinyThumbnail(ScreenContext context) {
        return new FileOperationThumbnailView((Activity) context);
    }

    @Override
    public ItemKeyExtractor createKeyExtractor(Controller controller, Object context) {
        // The untyped context is cast to Context, so callers must pass one.
        return new FileMediaSearchQuery(controller, (Context) context);
    }

}
