/*
 * Maps a remote picture record to a local image path. It queries the image content URIs for a row
 * with the record's exact byte size and a title starting with the record's name minus its
 * extension, and returns that row's DATA column.
 */
package com.gallavio.android.picturethumbs;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.android.media.MediaTypeResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;

public class PictureQueryPlugin extends MediaTypeResolver {

    public PictureQueryPlugin(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaStoreUris.getImageUris();
    }

    @Override
    public String extractKey(StorageRecord itemRecord) {
        String[] projection = new String[] {
                MediaStore.Images.Media.DATA
        };

        final String selection = MediaStore.Images.ImageColumns.SIZE
                                    + " == ? AND "
                                    + MediaStore.Images.ImageColumns.TITLE
                                    + " LIKE ?";

        // Get the file name without the extension
        String name =
            itemRecord.getString(itemRecord.indexOf("name"));
        if(name.contains(".")) {
            // Only the last extension is cut, so "a.b.jpg" becomes "a.b"; a name with no dot is
            // kept whole.
            name = name.substring(0, name.lastIndexOf("."));
        }
        // The trailing % makes LIKE a prefix match: "IMG_1.jpg" of size 2048 gives args {"2048",
        // "IMG_1%"}. Any % or _ already in the name also acts as a wildcard.
        name = name + "%";

        String[] selectionArgs = new String[] {
                String.valueOf(itemRecord.getLong(itemRecord.indexOf("size"))),
                name
        };
        return queryColumn(projection, selection, selectionArgs, MediaStore.Images.Media.DATA);
    }
}
