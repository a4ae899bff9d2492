/*
 * Builds media-library items for local video and photo files. fromPathWithId picks a builder from
 * the type code of the path's extension. Each builder fills in the item's identity, the device and
 * location taken from the optional folder, the file size, the dimensions and the orientation. It
 * then stamps all three dates with the file's modification time. Videos also get a cached JPEG
 * thumbnail, photos use their own URL as artwork, and any failure is logged and yields null.
 */
package com.altarel.IMP.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import app.curation.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class MediaItemFactory {

  /**
   * Passes a null global ID, so the builder derives one from the extension and the file size.
   */
  public static MediaItem fromPath(String aMediaPath, MediaFolder aFolder) {
    return fromPathWithId(aMediaPath, aFolder, null);
  } // fromPath

  public static MediaItem fromPathWithId(String aMediaPath, MediaFolder aFolder, String aGlobalPersistentID) {

    // Type codes other than 1 and 2 fall through to null, so callers get null both for unsupported
    // files and for failed builds.
    switch (MimeTypes.getTypeFromExtension(aMediaPath)) {
      case 1: // video
        return videoItemFromPath(aMediaPath, aFolder, aGlobalPersistentID);

      case 2: // photo
        return photoItemFromPath(aMediaPath, aFolder, aGlobalPersistentID);
    } // switch

    return null;
  } // fromPathWithId

  private static MediaItem videoItemFromPath(String aMediaPath, MediaFolder aFolder, String aGlobalPersistentID) {
    MediaItem mediaItem = null;

    try {
      File mediaFile = new File(aMediaPath);
      URL assetURL = URL.fromLocalPath(aMediaPath);

      String extension = assetURL.getExtension();
      // The canonical path resolves relative segments, so one file gets the same persistent ID
      // however its path was spelled; an IOException here reaches the outer catch and returns
      // null.
      String canonicalPath =  mediaFile.getCanonicalPath();
      long fileLength = mediaFile.length();
      int locationFlags = 0;
      if (aFolder != null) {
        // Without a folder the location flags stay 0.
        locationFlags = aFolder.getFlagsForPath(canonicalPath, false);
      }

      Date lastModDate = lastModifiedDate(canonicalPath);

      mediaItem = new MediaItem();

      mediaItem.setMediaType(32768);

      mediaItem.setFlags(262144);

      mediaItem.setAssetURL(assetURL);

      mediaItem.setPersistentID(buildPersistentId(canonicalPath));

      String globalPersistentID = aGlobalPersistentID;

      if (globalPersistentID == null) {
        // Only the extension and the byte length go into the derived ID; the path and the content
        // are not passed.
        globalPersistentID = GpidHelper.buildGpidFromLong(extension, fileLength);
      }
      mediaItem.setGlobalPersistentID(globalPersistentID);

      String deviceId = resolveDeviceId(aFolder);

      mediaItem.setDeviceID(deviceId);
      mediaItem.setLocalFileLocation(locationFlags);
      // Receives the extension from getExtension, not the file's name.
      mediaItem.setFileName(extension);
      mediaItem.setFileSize(fileLength);
      mediaItem.setContainerFileType(0);

      // Fills in width, height and orientation. It always returns false, so the modification date
      // is applied here.
      boolean releaseDateSet = readVideoMetadata(aMediaPath, mediaItem);
      if (!releaseDateSet) {
        mediaItem.setReleaseDate(lastModDate);
      }

      // A separate try block lets a thumbnail failure leave the item usable, just without an
      // artwork URL.
      try {
        File thumbDirectory = AppConfigProvider.getAppConfig().getThumbnailDirectory(AppSession.getInstance().getApplicationContext(), true);
        String thumbFileName = mediaFile.getName() + ".jpg";
        File thumbPath = new File(thumbDirectory, thumbFileName);
        // Thumbnails are keyed by file name alone, e.g. "clip.mp4" becomes "clip.mp4.jpg", and an
        // existing file is reused without being regenerated.
        if (!thumbPath.exists()) {
          Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(aMediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
          FileOutputStream fos = new FileOutputStream(thumbPath);
          myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.flush();
          fos.close();
        }

        // Set whether the thumbnail was just written or already existed.
        URL artworkURL = new URL(thumbPath);
        mediaItem.setArtworkURL(artworkURL);
      } catch (Exception e) {
        logError("videoMediaItemFromPath extracting thumbnail failed!", e);
      }

      // These run after the metadata step, so the release date always ends up as the modification
      // date.
      mediaItem.setLibraryInsertionDate(lastModDate);
      mediaItem.setLastModificationDate(lastModDate);
      mediaItem.setReleaseDate(lastModDate);

    } catch (Exception e) {
      logError("videoMediaItemFromPath failed!", e);
      return null;
    }

    return mediaItem;
  } // videoItemFromPath

  private static MediaItem photoItemFromPath(String aMediaPath, MediaFolder aFolder, String aGlobalPersistentID) {
    MediaItem mediaItem = null;

    try {
      File mediaFile = new File(aMediaPath);
      URL assetURL = URL.fromLocalPath(aMediaPath);

      String extension = assetURL.getExtension();
      String canonicalPath = mediaFile.getCanonicalPath();
      long fileLength = mediaFile.length();
      int locationFlags = 0;
      if (aFolder != null) {
        locationFlags = aFolder.getFlagsForPath(canonicalPath, false);
      }

      Date lastModDate = lastModifiedDate(canonicalPath);

      mediaItem = new MediaItem();

      mediaItem.setMediaType(65536);

      mediaItem.setFlags(262144);

      mediaItem.setAssetURL(assetURL);

      mediaItem.setArtworkURL(assetURL);

      // Decoding bounds only reads the header and fills outWidth and outHeight without allocating
      // pixels.
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inJustDecodeBounds = true;

      BitmapFactory.decodeFile(canonicalPath, bitmapOptions);

      mediaItem.setVideoHeight(bitmapOptions.outHeight);
      mediaItem.setVideoWidth(bitmapOptions.outWidth);

      ExifInterface exif = new ExifInterface(aMediaPath);
      // A missing tag gives ORIENTATION_NORMAL, and 0 (undefined) is also mapped to normal, so the
      // stored orientation is never 0.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if (orientation == 0) orientation = ExifInterface.ORIENTATION_NORMAL;
      mediaItem.setOrientation(orientation);

      mediaItem.setPersistentID(buildPersistentId(canonicalPath));

      String globalPersistentID = aGlobalPersistentID;

      if (globalPersistentID == null) {
        globalPersistentID = GpidHelper.buildGpidFromLong(extension, fileLength);
      }
      mediaItem.setGlobalPersistentID(globalPersistentID);

      String deviceId = resolveDeviceId(aFolder);

      mediaItem.setDeviceID(deviceId);
      mediaItem.setLocalFileLocation(locationFlags);
      mediaItem.setFileName(extension);
      mediaItem.setFileSize(fileLength);

      mediaItem.setLibraryInsertionDate(lastModDate);
      mediaItem.setLastModificationDate(lastModDate);
      mediaItem.setReleaseDate(lastModDate);

    } catch (Exception e) {
      logError("photoMediaItemFromPath failed!", e);
      return null;
    }
    return mediaItem;
  } // photoItemFromPath

  private static String buildPersistentId(String aCanonicalPath) {
    return new StringBuilder().append("sbx:/").append(aCanonicalPath).toString();
  }

  private static String resolveDeviceId(MediaFolder aFolder) {
    if (aFolder != null) {
      // A known folder's device wins over the current network device.
      return aFolder.deviceID;
    }

    // if unknown, resolve to the current networked device:
    return DeviceManager.getInstance().getNetworkDevice().getKey();
  }

  private static Date lastModifiedDate(String aCanonicalPath) {
    // fall back to one week before current date if last modified couldn't be determined.
    File mediaFile = new File(aCanonicalPath);
    long lastModified = mediaFile.lastModified();
    // lastModified returns 0 when the time can't be read, giving now minus 604800000 ms (7 × 24 ×
    // 3600 × 1000).
    return (lastModified > 0 ? new Date(lastModified) : new Date(System.currentTimeMillis() - 604800000L));
  }

  public static boolean readVideoMetadata(String aVideoPath, MediaItem aMediaItem) {
    // read rotation and dimensions from the file itself
    MediaMetadataRetriever mmr = null;
    String rotation = null;

    // any failure here leaves the rotation unread
    try {
      mmr = new MediaMetadataRetriever();
      mmr.setDataSource(aVideoPath);

      // get rotation meta data
      String videoRotation = null;
      // The rotation key is only read on API 17 and up; below that, rotation stays null and the
      // orientation is normal.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        videoRotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      }

      String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      // A missing key makes parseInt throw. Because rotation is assigned only after both parses
      // succeed, it then stays null even if a rotation was read.
      aMediaItem.setVideoWidth(Integer.parseInt(width));
      aMediaItem.setVideoHeight(Integer.parseInt(height));
      rotation = videoRotation;
    } catch (Exception e) {
      // no-op
    } finally {
      try {
        mmr.release();
      } catch (java.io.IOException e) {
        // no-op
      }
    }

    // 90, 180 and 270 degrees map to the matching EXIF constants; any other value, including 0,
    // gives normal.
    int orientation = ExifInterface.ORIENTATION_NORMAL;

    if (rotation != null) {
      int rotationValue = Integer.parseInt(rotation);

      switch (rotationValue) {
        case 90:
          orientation = ExifInterface.ORIENTATION_ROTATE_90;
          break;
        case 180:
          orientation = ExifInterface.ORIENTATION_ROTATE_180;
          break;
        case 270:
          orientation = ExifInterface.ORIENTATION_ROTATE_270;
          break;
        default:
          orientation = ExifInterface.ORIENTATION_NORMAL;
      }
    }
    aMediaItem.setOrientation(orientation);

    return false;
  }

  static void logError(String aMessage, Throwable aThrowable) {
    // Every failure in the factory is logged under this one tag.
    RtLogger.errorWithThrowable("RP-MediaScanner", aMessage, aThrowable);
  } // logError
} // MediaItemFactory
