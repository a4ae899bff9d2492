/*
 * MediaStore importer for the external files collection under plugin id 256. No row counts as
 * invalid, so no row defers the pass. Because isEnabled returns false, rows that importItem treats
 * as new are skipped. Updated rows are still passed to LocalItemHandler with handling disabled.
 */
package com.gallavio.android.work.media.autoimport.importer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class FilesImporter extends MediaImporter {

    public static final Uri contentUri = MediaStore.Files.getContentUri("external");

    public FilesImporter(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID
        };
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    /**
     * Overrides the size/path check, so rows with size 0 or a null DATA path are processed like
     * any other row.
     */
    @Override
    protected boolean isInvalidItem(Cursor cursor) {
        return false;
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        return false;
    }

    @Override
    protected int getPluginId() {
        return 256;
    }

    /**
     * Checked before isIncluded in importItem, so new rows stop here and isIncluded is never
     * reached for them.
     */
    @Override
    protected boolean isEnabled() {
        return false;
    }

}
