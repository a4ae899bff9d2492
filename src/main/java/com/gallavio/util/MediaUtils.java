/*
 * Base for media stores that offers static helpers for reading image size and moving files.
 * containsAny checks the given ids against the controller's current selection.
 */
package com.gallavio.util;

import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public abstract class MediaUtils implements MediaStore2 {
    public static ThumbnailSize decodeImageSize(final String imageUri) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only, so no pixels are loaded. The width and height come back in the
        // options and are -1 when decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUri.replace("file://", ""), options);

        return new ThumbnailSize(options.outWidth, options.outHeight);
    }

    @Override
    public boolean containsAny(Vector<Long> items) {
        // Returns at the first selected id. An empty vector gives false.
        for (Long item: items) {
            if (Controller.getInstance().getSelectedIds().contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static void moveFile(File in, File out) {
        try {
            FileInputStream fis  = new FileInputStream(in);
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            while((i=fis.read(buf))>0) {
                fos.write(buf,0,i);
            }
            fis.close();
            fos.close();
            // The source is deleted only after both streams close. Any exception skips the delete
            // and is logged.
            in.delete();
        } catch (Exception e) {
            AppLogger.error("BaseMediaUtils", () -> "Failed to move file", e);
        }
    }
}
