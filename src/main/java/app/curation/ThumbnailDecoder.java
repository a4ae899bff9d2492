package app.curation;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo into a small upright bitmap for scoring: subsampled by a power of two while
 * the longer side stays at least TARGET_SIZE, and turned by its exif orientation.
 */
public class ThumbnailDecoder {

    private static final int TARGET_SIZE = 512;

    /**
     * Returns null when the content is not a decodable image.
     */
    public Bitmap decodeUri(Uri uri, ContentResolver resolver) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= TARGET_SIZE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream is = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        if (bitmap == null) {
            return null;
        }

        int degrees = rotationOf(uri, resolver);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private int rotationOf(Uri uri, ContentResolver resolver) {
        try (InputStream is = resolver.openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(is);
            return exif.getRotationDegrees();
        } catch (Exception e) {
            // no readable exif: the photo is taken as upright
            return 0;
        }
    }
}
