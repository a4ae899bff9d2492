/*
 * MediaStore importer for external images under plugin id 2048. Enablement and inclusion both
 * depend on the media source manager's scan setting. Inclusion also depends on its folder check,
 * which receives bucket id, bucket name and relative path. The projection changes with API level
 * so that every column read here and in MediaImporter is present.
 */
package com.gallavio.android.work.media.autoimport.importer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class ImagesImporter extends MediaImporter {

    public static final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public ImagesImporter(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        // With scanning off every row reports not included, matching isEnabled below.
        if (!controller.getMediaSourceManager().isScanEnabled()) {
            return false;
        }

        // RELATIVE_PATH and BUCKET_DISPLAY_NAME are read only from API 29 (Q) on, because only the
        // Q projection includes them. On older versions null is passed instead.
        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)) :
                null;

        Integer bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID));
        String bucketName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)) :
                null;

        // Returns whatever isExcludedFolder reports for this row's bucket id, bucket name and
        // path.
        return controller.getMediaSourceManager().isExcludedFolder(bucketId, bucketName, path);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected boolean isEnabled() {
        return controller.getMediaSourceManager().isScanEnabled();
    }

    @Override
    protected String[] getProjection() {
        // Both projections hold the columns MediaImporter reads: SIZE, DATA, _ID, DATE_ADDED and
        // DATE_MODIFIED. The Q version adds the two columns isIncluded reads on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.DATA
            };
        }
        return new String[]{
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };
    }

    @Override
    protected int getPluginId() {
        return 2048;
    }

}
