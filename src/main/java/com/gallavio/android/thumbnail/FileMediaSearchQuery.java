/*
 * Matches a storage record to a file in the device media store by byte size and title, returning
 * the DATA column of the match as the record's key.
 */
package com.gallavio.android.thumbnail;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.media.MediaTypeResolver;
import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;

public class FileMediaSearchQuery extends MediaTypeResolver {

    public FileMediaSearchQuery(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaStoreUris.getFileUris();
    }

    @Override
    public String extractKey(StorageRecord item) {
        String[] projection = new String[] {
                MediaStore.MediaColumns.DATA
        };
        // The title is the name minus its last extension: "clip.final.mp4" of 2048 bytes queries
        // SIZE == 2048 and TITLE LIKE "clip.final". Without % or _ in the title, LIKE acts as an
        // equality that ignores ASCII letter case.
        String selection = MediaStore.MediaColumns.SIZE + " == ? AND " + MediaStore.MediaColumns.TITLE
                + " LIKE ?";
        String title = item.getStringValue(item.getColumnIndex("name"));
        if (title.contains(".")) {
            title = title.substring(0, title.lastIndexOf("."));
        }
        String[] selectionArgs = new String[] {
                String.valueOf(item.getLongValue(item.getColumnIndex("size"))), title
        };
        return queryColumn(projection, selection, selectionArgs, MediaStore.MediaColumns.DATA);
    }
}
