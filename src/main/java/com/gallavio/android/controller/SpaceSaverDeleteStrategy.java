/*
 * Deletes a media item from the device for the space-saver flow. matches returns true when the
 * item is gone or needs no deletion. On Android Q and later, deletion goes through the content
 * resolver using the item's stored URI. On older versions, it resolves a file path, tries to
 * remove the matching MediaStore row under each URI for the source, and falls back to deleting the
 * file directly.
 */
package com.gallavio.android.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.gallavio.android.ContentResolverHelper;
import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;

import java.io.File;

public class SpaceSaverDeleteStrategy implements SpaceSaverController.ItemFilter {
    private Context context;

    public SpaceSaverDeleteStrategy(Context context) {
        this.context = context;
    }

    @Override
    public boolean matches(SourceContext sourceContext, StorageRecord item) {
        // Picks the content-resolver path on Q and later and the file-path strategy below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return deleteViaContentResolver(item);
        } else {

            return deleteViaFile(sourceContext, item);
        }
    }

    private boolean deleteViaFile(SourceContext sourceContext, StorageRecord item) {
        String fullpath = MediaMetadataUtils.getItemPath(item);
        fullpath = toFilePath(fullpath);

        // We don't know if the item to delete belongs to the MediaStore.IMAGES content provider
        // or MediaStore.VIDEO content provider. Let's try both
        Uri[] uris = MediaStoreUris.getUrisForType(sourceContext);
        for (Uri uri: uris) {
            // Stops at the first URI where a row for this path was deleted.
            if (deleteMediaRowForPath(fullpath, uri)) {

                return true;
            }
        }
        // OK nothing worked. Try with old fashioned file delete
        try {
            File file = new File(fullpath);
            if (file.exists()) {
                return file.delete();
            } else {

                // The file does not exist at this point, so this returns false.
                return file.exists();
            }
        } catch (Exception e) {
            // In case of exceptions nothing worked
            // Report the deletion has failed and move on
            return false;
        }
    }

    private boolean deleteViaContentResolver(StorageRecord item) {
        String uriString = MediaMetadataUtils.getItemUri(item);
        // A blank or missing URI counts as a failed deletion.
        if (StringUtils.isNotBlank(uriString)) {
            try {
                Uri uri = Uri.parse(uriString);
                // A URI the resolver helper does not report as existing is treated as already
                // handled and returns true without deleting.
                if (isManagedUri(uri)) {
                    int rows = context.getContentResolver().delete(uri, null, null);
                    // Success means the provider reported at least one deleted row.
                    return rows > 0;
                } else {
                    // Not a managed uri: nothing to delete here

                    return true;
                }
            } catch (Throwable t) {
                // Any error, including a malformed URI or a provider refusal, is logged and
                // reported as a failed deletion.
                AppLogger.error("AndroidSpaceSaverControllerDeleteStrategy", () -> "Unable to delete item", t);
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isManagedUri(Uri uri) {
        return ContentResolverHelper.Factory.create(context).exists(uri);
    }

    private String toFilePath(String fullpath) {
        String filePath = fullpath;
        if (filePath.startsWith("file://")) {
            // replace removes every occurrence, but it runs only when the path starts with the
            // prefix.
            filePath = filePath.replace("file://", "");
        }
        return filePath;
    }

    private boolean deleteMediaRowForPath(String path, Uri uri) {
        String[] projection = {"_id"};
        ContentResolver contentResolver = context.getContentResolver();
        // Get id from path
        String where = "_data=?";
        // The path is bound as a selection argument and matched exactly against the _data column.
        String[] whereArgs = { path };
        Cursor cursor = contentResolver.query(uri,
                projection,
                where,
                whereArgs,
                null);
        // A null cursor or one with no rows means this URI does not index the path, so the caller
        // tries the next URI.
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        // Only the first matching row's id is used. The cursor is closed before the delete so it
        // is released on both outcomes.
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        // Delete item
        Uri deleteUri = ContentUris.withAppendedId(uri, id);
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        return rows > 0;
    }
}
