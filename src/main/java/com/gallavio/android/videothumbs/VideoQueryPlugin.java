/*
 * Maps a remote video record to a local file path. It queries the video content URIs for a row
 * whose size equals the record's size and whose title matches the record's name without its
 * extension, then returns that row's DATA column.
 */
package com.gallavio.android.videothumbs;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.android.media.MediaTypeResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;

public class VideoQueryPlugin extends MediaTypeResolver {

    public VideoQueryPlugin(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaStoreUris.getVideoUris();
    }

    @Override
    public String extractKey(StorageRecord itemRecord) {
        String[] projection = new String[] {
                MediaStore.Video.Media.DATA
        };

        final String selection = MediaStore.Video.VideoColumns.SIZE
                                    + " == ? AND "
                                    + MediaStore.Video.VideoColumns.TITLE
                                    + " LIKE ?";

        // Get the file name without the extension
        String name =
            itemRecord.getString(itemRecord.indexOf("name"));
        if(name.contains(".")) {
            // Only the last extension is cut, so "clip.v2.mp4" becomes "clip.v2". No % is
            // appended, so the whole title must match the pattern: size 5000 and "clip.mp4" give
            // args {"5000", "clip"}. Any % or _ in the name still acts as a wildcard.
            name = name.substring(0, name.lastIndexOf("."));
        }

        String[] selectionArgs = new String[] {
                String.valueOf(itemRecord.getLong(itemRecord.indexOf("size"))),
                name
        };
        return queryColumn(projection, selection, selectionArgs, MediaStore.Video.Media.DATA);
    }
}
