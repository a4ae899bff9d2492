/*
 * Supplies the video-specific settings for a MediaImporter: the external video content URI, the
 * columns to read, a one-hour item age, a fixed plugin id and a per-row test. Both isEnabled and
 * isIncluded depend on the media source manager's scan flag, so turning scanning off disables the
 * importer and rejects every row.
 */
package com.gallavio.android.work.media.autoimport.importer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

public class VideoMediaQuery extends MediaImporter {
    public static final Uri videoUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public VideoMediaQuery(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected long getItemMaxAge() {
        // One hour, i.e. 3,600,000 milliseconds.
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        // Returns before any column is read when scanning is off.
        if (!controller.getMediaSourceManager().isScanEnabled()) {
            return false;
        }
        // Relative path and display name stay null below API 29, because getProjection requests
        // those columns only from API 29 on and getColumnIndex would give -1 for them.
        String relativePath = null;
        if (Build.VERSION.SDK_INT >= 29) {
            relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH));
        }
        // The bucket id is read on every API level because both projections include it.
        Integer bucketID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
        String displayName = null;
        if (Build.VERSION.SDK_INT >= 29) {
            displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        }
        return controller.getMediaSourceManager().isExcludedFolder(bucketID, displayName, relativePath);
    }
    @Override
    protected Uri getContentUri() {
        return videoUri;
    }

    @Override
    protected boolean isEnabled() {
        return controller.getMediaSourceManager().isScanEnabled();
    }

    @Override
    protected String[] getProjection() {
        // The API 29+ projection adds BUCKET_DISPLAY_NAME and RELATIVE_PATH; its other six columns
        // match the older list.
        if (Build.VERSION.SDK_INT >= 29) {
            return new String[] {
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.DATA
            };
        }
        return new String[] {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATA
        };
    }

    @Override
    protected int getPluginId() {
        return 2048;
    }
}
