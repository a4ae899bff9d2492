/*
 * Picture media-type plugin that gives the shared source framework its fragments, thumbnail views,
 * storage directory, content URI, sort position and key extractor for images. Each thumbnail
 * factory casts the screen context to an Activity and picks one PictureThumbnail subclass for that
 * size. supportsUpload reads the item's rotation with readRotationAngle and asks MediaStore2 for a
 * rotated thumbnail, falling back to an unrotated one.
 */
package com.gallavio.android.picturethumbs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionItemZoomableFragment;
import com.gallavio.android.activities.PictureSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaStore2;

import app.media.ItemKeyExtractor;
import app.cache.picture.PictureSource;

import java.io.File;

public class PictureMediaTypePlugin extends PictureSource {

    @Override
    public Object getPayload(StorageRecord record) {
        return new PictureSourceHolderFragment();
    }

    @Override
    public Object getConfig() {
        return new CollectionItemZoomableFragment();
    }

    @Override
    public ThumbnailView createListThumbnail(ScreenContext ctx) {
        // Every factory here casts the ScreenContext to Activity, so any other context type throws
        // ClassCastException.
        return new PictureThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createDetailThumbnail(ScreenContext ctx) {
        return new PictureThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createPlaceholderThumbnail(ScreenContext ctx) {
        // Placeholders use the sized variant, whose fixed pixel size comes from the Size returned
        // by the platform media utils.
        return new SizedPictureThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createFullscreenThumbnail(ScreenContext ctx) {
        return new PictureThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createSmallThumbnail(ScreenContext ctx) {
        return new PictureMosaicThumbnail((Activity)ctx);
    }

    @Override
    public File getStorageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public ThumbnailView createDefaultThumbnail(ScreenContext ctx) {
        return new CollaborativeAlbumThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createGridThumbnail(ScreenContext ctx) {
        return new FullScreenPictureThumbnail((Activity)ctx);
    }

    @Override
    public ThumbnailView createTinyThumbnail(ScreenContext ctx) {
        return new PlainPictureThumbnail((Activity)ctx);
    }

    @Override
    public boolean supportsUpload(MediaStore2 mediaStore, String itemLocalID, int width, int height, ScaleInfo si, Context context) {
        // A local id with no rotation information yields 0 here.
        int rotationAngle = readRotationAngle(itemLocalID, context);
        // If the rotated thumbnail cannot be made, the same request is retried without rotation,
        // so the result is true when either attempt succeeds.
        if (mediaStore.createRotatedThumbnail(itemLocalID, width, height, rotationAngle, si, context)) {
            return true;
        }
        return mediaStore.createThumbnail(itemLocalID, width, height, si);
    }

    /**
     * Retrieves the rotation angle of a media item using its local id.
     * The media provider is queried first; if no cursor is available the
     * EXIF orientation of the file is used instead.
     *
     * @param localId The local id of the media item
     * @param context Context
     * @return The rotation angle. (0, 90, 180, 270)
     */
    private static int readRotationAngle(final String localId, Context context) {
        // The angle starts at 0 and stays 0 whenever neither the provider row nor the EXIF tag
        // supplies a value.
        int orientation = 0;
        ContentResolver cr = context.getContentResolver();
        // The same local id is used both as a content URI for the query and as a file path for the
        // EXIF fallback.
        Uri itemUri = Uri.parse(localId);

        Cursor cursor =
                cr.query(itemUri, new String[0], null,
                        null, null);
        if (cursor != null) {
            try {
                // A value is read only when exactly one row matches; zero rows or several rows
                // leave the angle at 0.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    orientation = cursor.getInt(index);
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                cursor.close();
            }
        } else {
            // This EXIF branch is taken only when the provider returns no cursor.
            try {
                ExifInterface exif = new ExifInterface(localId);
                // A missing tag reads as ORIENTATION_NORMAL. That code and any other (such as
                // flips or transposes) match none of the branches and keep 0; for example,
                // ORIENTATION_ROTATE_270 gives 270. Exceptions and StackOverflowError are
                // swallowed below, which also leaves 0.
                int exifOrientation =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (ExifInterface.ORIENTATION_ROTATE_90 == exifOrientation) {
                    orientation = 90;
                } else if (ExifInterface.ORIENTATION_ROTATE_180 == exifOrientation) {
                    orientation = 180;
                } else if (ExifInterface.ORIENTATION_ROTATE_270 == exifOrientation) {
                    orientation = 270;
                }
            } catch (Exception e) {
                //
                // If the cursor is null and exif does not exist there is no rotation info
                //
            }
            catch (StackOverflowError soe) {
            }
        }
        // The guard means the log string is built only when level 1 is loggable.
        if(AppLogger.isLoggable(1)) {
            AppLogger.info("AndroidPictureMediaTypePlugin", "Rotation angle found is " + orientation);
        }
        return orientation;
    }

    @Override
    public int getSortOrder() {
        return 4;
    }

    @Override
    public ItemKeyExtractor createKeyExtractor(Controller controller, Object extra) {
        // The extra object must be a Context, or the cast throws; it is passed with the controller
        // to a new PictureQueryPlugin.
        return new PictureQueryPlugin(controller, (Context)extra);
    }
}
