/*
 * Android side of the shared media helpers. It finds storage roots, their DCIM folders and the
 * folders below them, and builds image and video thumbnails (decode, sample, scale, optionally
 * rotate, then save as JPEG at the ScaleInfo name after setting its ratio). It also looks up media
 * store ids, video durations, audio tags and genres, resolves content uris, counts faces and crops
 * images around their centre. The Context field is the state shared by most instance methods,
 * several of which throw IllegalStateException when it is null. The static duration-retry flag is
 * shared by every instance. Directory discovery runs getFilePaths, then filterDcimDirectories,
 * then getAllPaths walks the DCIM folders.
 */
package com.gallavio.platform.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import bd.com.robi.mydrive.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.MediaStore2.MediaInfo2;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.Pair;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtils;
import com.google.common.collect.Sets;
import com.jakewharton.rxrelay2.PublishRelay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instance methods need the Context given here; the static helpers (countFaces, isBitmapValid,
 * decodeCroppedBitmap) do not use it.
 */
public class AndroidMediaUtils extends MediaUtils {

    /**
     * Source of the content resolver, resources and system services; getMediaItemId,
     * createPreview, both createThumbnail overloads and getSize(File) check it and throw
     * IllegalStateException when it is null.
     */
    private Context context;

    /**
     * Lower-case folder names skipped, with their whole subtree, while walking storage; the
     * directory name is lower-cased before the lookup, so "Screenshots" and "SCREENSHOTS" are both
     * skipped.
     */
    private static final Set<String> IGNORED_DIRS = Sets.newHashSet(
            "facebook", "screenrecorder", "screenshots"
    );

    /**
     * Static, so shared by every instance in the process: once a duration lookup ends with zero it
     * becomes false, and later getSize calls read the duration only once, without waiting and
     * retrying.
     */
    private static boolean durationRetryEnabled = true;

    public AndroidMediaUtils(Context context) {
        this.context = context;
    }

    /**
     * Reduces a raw track tag to its number: "3/12" and "3\12" give "3", "05" gives "5", "12"
     * stays "12", and null or "" gives null.
     */
    private String parseTrackNumber(String track) {
        if (track == null || track.equals("")) {
            return null;
        }
        if (track.contains("/")) {
            return track.substring(0, track.indexOf("/"));
        }
        if (track.contains("\\")) {
            return track.substring(0, track.indexOf("\\"));
        }
        // The loop walks up to and including the first '0' and cuts the text after it; when no '0'
        // is found, or the '0' is the last character, count reaches the length and the text is
        // returned whole.
        int count = 0;
        boolean exit = false;
        do {
            if (track.charAt(count) == '0') {
                exit = true;
            }
            count++;
        } while (count < track.length() && exit == false);
        if (count != track.length())
            return track.substring(count);
        else
            return track;
    }

    /**
     * Takes the text between the last '/' and the last '.', so "/music/song.mp3" gives "song"; it
     * expects a dot after the last slash, otherwise substring throws.
     */
    private String getBaseName(String fileName) {
        return fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
    }

    @Override
    public List<String> getPaths() {
        // Fixed folder names, not full paths.
        List<String> res = new ArrayList<String>();
        res.add("Camera");
        res.add("100ANDRO");
        res.add("100MEDIA");
        return res;
    }


    /**
     * Success means only that the resolver could open a stream; the stream is closed at once and
     * any exception, including a missing provider or denied permission, gives false.
     */
    public boolean canOpenUri(Uri uri) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used to get the preview size
     *
     * @return
     */
    @Override
    public Size getStorage() {
        // size read from the dimension resources
        return new Size(context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }

    @Override
    public Vector<String> getAllPaths() {
        // Each DCIM root contributes its subfolders down to four levels; the DCIM folder itself is
        // not added.
        Vector<String> allPaths = new Vector<String>();

        Vector<String> paths = getDirectories();

        if (paths != null && paths.isEmpty() == false) {
            for (String path : paths) {
                File file = new File(path);
                // Level 0 is the DCIM folder and the limit is exclusive, so folders at levels 1 to
                // 4 are collected and level 5 is never listed.
                Vector<String> childs = collectDirectories(file, 0, 5);
                allPaths.addAll(childs);
            }
        }
        return allPaths;
    }


    /**
     * Depth-first walk: each scannable child is added and then its own subtree follows it, so a
     * parent always comes before its descendants in the result.
     */
    private Vector<String> collectDirectories(File file, int currentLevel, int levelLimit) {
        Vector<String> directories = new Vector<String>();

        if (isScannableDir(file, currentLevel, levelLimit)) {

            // listFiles returns null when the folder cannot be read, which leaves that branch
            // empty instead of failing.
            File[] dirs = file.listFiles(File::isDirectory);

            if (dirs != null) {
                for (File dir : dirs) {
                    int newLevel = currentLevel + 1;
                    // The child is checked at its own level so that hidden, dot-prefixed and
                    // ignored folders are neither added nor descended into.
                    if (isScannableDir(dir, newLevel, levelLimit)) {
                        directories.add(dir.getPath());
                        Vector<String> subDirs = collectDirectories(dir, newLevel, levelLimit);
                        directories.addAll(subDirs);
                    }
                }
            }
        }

        return directories;
    }

    private boolean isScannableDir(File dir, int currentLevel, int levelLimit) {
        // All conditions must hold: level below the limit, non-null, an existing directory, not
        // hidden, no leading dot, and a lower-cased name outside IGNORED_DIRS.
        return currentLevel < levelLimit &&
                dir != null &&
                dir.isDirectory() &&
                !dir.isHidden() &&
                !dir.getName().startsWith(".") &&
                !IGNORED_DIRS.contains(dir.getName().toLowerCase());
    }

    /**
     * Checks whether a file:// path points to an existing file
     *
     * @return
     */
    @Override
    public boolean exists(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }

        if (path.startsWith("file://")) {
            String strippedPath = path.substring("file://".length());

            File file = new File(strippedPath);

            // A directory at that path counts as not existing, so only regular files return true.
            return file.exists() && !file.isDirectory();
        }
        return false;
    }

    /**
     * Used to get images and video files thumbnail size
     *
     * @return
     */
    @Override
    public Size getPrivateStorage() {
        // size read from the dimension resources
        return new Size(context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));

    }

    /**
     * Finds the cover art of an audio file through its album: the file's media store row gives
     * ALBUM_ID, and the album art provider is then opened for that id; any failure ends in null.
     */
    public Bitmap getAlbumCover(String path) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidMediaUtils", "Searching album cover for file " + path);
        }
        if (StringUtils.isBlank(path))
            return null;
        try {
            if (path.contains("file://")) {
                // replace removes every occurrence of the scheme, not only a leading one, so the
                // media store sees a plain file system path.
                path = path.replace("file://", "");
            }

            final String where = MediaStore.Audio.Media.DATA + " LIKE ?";

            // The path itself is the LIKE pattern, with no wildcards added, so it has to match the
            // DATA column as written.
            final String[] whereVal = {path};

            // -1 marks "no row found" and leads to the null return below.
            int albumId = -1;

            ContentResolver contentResolver = context.getContentResolver();
            Cursor cur = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]
                            {MediaStore.Audio.Media.ALBUM_ID}, where,
                    whereVal, null);

            // Only the first matching row is read; with several rows for the same path the first
            // album id wins.
            if (cur.moveToFirst()) {
                int idIdx = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                albumId = cur.getInt(idIdx);

                cur.close();
            }

            if (albumId == -1) {
                // Cannot find the album with this path, no cover art
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("AndroidMediaUtils", "No cover art matches album");
                }
                return null;
            }
            final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");

            // The album id is appended as the last path segment of the album art uri.
            Uri uri = ContentUris.withAppendedId(artworkUri, albumId);

            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(uri);
            } catch (IOException ignored) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("AndroidMediaUtils", "Cannot find cover for album: " + albumId);
                }
                return null;
            }
            // The drawable decodes the stream; a stream that is not an image leaves a drawable
            // without a bitmap, so null is returned.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(inputStream);

            return bitmapDrawable.getBitmap();
        } catch (Throwable ignored) {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("AndroidMediaUtils", "Failure while trying to display cover art");
            }
        }
        return null;
    }

    @Override
    public Vector<String> getDirectories() {
        // Every storage root found by getFilePaths is mapped to its DCIM folder, which
        // findDcimDirectory creates when it is missing.
        return filterDcimDirectories(getFilePaths());
    }

    public Vector<String> filterDcimDirectories(Vector<String> rootPaths) {
        Vector<String> paths = new Vector<String>();
        // A null or empty root list skips the loop and gives an empty vector, only logged below.
        if ((rootPaths != null) && (rootPaths.size() > 0)) {
            for (String path : rootPaths) {
                String dcimPath = findDcimDirectory(path);
                // Roots that cannot be read give a null DCIM path and are dropped, so the result
                // can be shorter than the input.
                if (StringUtils.isNotBlank(dcimPath)) {
                    paths.add(dcimPath);
                }
            }
        }
        if (paths.size() == 0) {

            if ((rootPaths == null) || (rootPaths.size() == 0)) {
                AppLogger.debug("AndroidMediaUtils", () -> "DCIM directories not found because root path is empty");
            } else {
                AppLogger.debug("AndroidMediaUtils", () -> "DCIM directories not found for the given paths");
            }
        }

        return paths;
    }

    /**
     * Returns the DCIM directory under the given root path, creating it (and its Camera
     * subdirectory) when missing
     *
     * @param rootPath
     * @return the DCIM path, or null if the root path cannot be read
     */
    public String findDcimDirectory(String rootPath) {
        // Blank roots give null before any file system access.
        if (StringUtils.isBlank(rootPath)) {
            AppLogger.debug("AndroidMediaUtils", () -> "DCIM directory not found because root path is empty");
            return null;
        }
        String dcimPath = null;
        File root = new File(rootPath);

        if (root.exists() && root.isDirectory()) {
            String[] children = root.list();

            // analyse children and find the Dcim directory
            if (children != null) {

                // The name match ignores case but the path keeps the child's own casing; if
                // several children match, the last one listed wins.
                for (String child : children) {

                    // check if the current path comes to be Dcim
                    if ("DCIM".equalsIgnoreCase(child)) {
                        dcimPath = rootPath + File.separator + child;

                        String foundPath = dcimPath;
                        AppLogger.info("AndroidMediaUtils", () -> "Found DCIM directory: " + foundPath);
                    }
                }

                // No DCIM child: the folder is created as "DCIM" and its path is returned whether
                // or not mkdirs succeeds.
                if (dcimPath == null) {
                    AppLogger.info("AndroidMediaUtils", () -> "DCIM directory was not found, creating it");

                    dcimPath = rootPath + File.separator + "DCIM";

                    File dcim = new File(dcimPath);
                    dcim.mkdirs();
                }

                File cameraDir = new File(dcimPath + File.separator + "Camera");
                // The check is case-sensitive, so a DCIM folder found as "dcim" or "Dcim" does not
                // get a Camera subfolder.
                if (dcimPath.contains("DCIM") && !cameraDir.exists()) {
                    cameraDir.mkdirs();
                }

            } else {
                AppLogger.debug("AndroidMediaUtils", () -> "Cannot find DCIM directory from " + rootPath);
            }
        } else {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot find DCIM directory from " + rootPath);
        }

        // Reached with a blank path only when the root does not exist, is not a directory or
        // cannot be listed.
        if (StringUtils.isBlank(dcimPath)) {
            AppLogger.debug("AndroidMediaUtils", () -> "DCIM directory not found from " + rootPath);
        }

        return dcimPath;
    }

    /**
     * Returns the paths of the mounted storages, obtained by reading the /proc/mounts file.
     * If that file cannot be opened, the well known storage locations are returned instead.
     *
     * @return The vector representing the storage paths.
     */
    @Override
    public Vector<String> getFilePaths() {
        // Stays null until one of the two branches fills it; both branches always assign it before
        // returning.
        Vector<String> storagePaths = null;
        {
            BufferedReader bufferedReader = null;
            try {
                try {
                    // The mount table is the main source; if it cannot be opened, the catch builds
                    // the list from fixed locations and returns it directly.
                    bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
                } catch (IOException e) {
                    storagePaths = new Vector<String>();

                    // Fallback order: "/mnt/emmc", then the primary external storage, then its
                    // "external_sd" child, each added only if it exists as a directory.
                    File emmcDir = new File("/mnt/emmc");
                    if (emmcDir.exists() && emmcDir.isDirectory()) {
                        addUnique(storagePaths, new String("/mnt/emmc"));
                    }

                    File externalDir = Environment.getExternalStorageDirectory();
                    if (externalDir.exists() && externalDir.isDirectory()) {
                        addUnique(storagePaths, new String(externalDir.getPath()));
                        File secondaryExternalDir = new File(externalDir, "external_sd");
                        if (secondaryExternalDir.exists() && secondaryExternalDir.isDirectory()) {
                            addUnique(storagePaths, new String(secondaryExternalDir.getPath()));
                        }
                    }
                    return storagePaths;
                }

                String line;
                List<String> pathList = new ArrayList<String>();
                // Above API 22 the mount table is opened but not read: only the primary external
                // storage path is used, followed by the guessed volume roots below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    pathList.add(Environment.getExternalStorageDirectory().getPath());
                } else {
                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            // A mount line has the form "device mountpoint type options ...", so
                            // the second token is the mount point.
                            if (line.contains("vfat") || line.contains("/mnt")) {
                                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                                String device = tokenizer.nextToken();

                                device = tokenizer.nextToken();

                                String mountPoint = device;
                                String externalSdPath = Environment.getExternalStorageDirectory().getPath();
                                // The primary external storage is always kept when it appears,
                                // whatever its device.
                                if (mountPoint.equals(externalSdPath)) {
                                    pathList.add(mountPoint);
                                } else if (line.contains("/dev/block/vold")) {
                                    if (!line.contains("/mnt/secure")
                                            && !line.contains("/mnt/asec")
                                            && !line.contains("/mnt/obb")
                                            && !line.contains("/dev/mapper")
                                            && !line.contains("tmpfs")) {

                                        // A raw media_rw mount point is turned into its /storage
                                        // form, e.g. "/mnt/media_rw/sdcard1" becomes
                                        // "/storage/sdcard1".
                                        if (mountPoint.contains("/mnt/media_rw")) {
                                            mountPoint = mountPoint.replace("/mnt/media_rw", "/storage");
                                        }
                                        pathList.add(mountPoint);
                                    }
                                }
                            } else {
                                // Lines without "vfat" or "/mnt" are kept only when their mount
                                // point is the primary external storage.
                                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                                tokenizer.nextToken();
                                String mountPoint = tokenizer.nextToken();
                                if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                                    pathList.add(mountPoint);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A line with fewer than two tokens throws NoSuchElementException, which
                        // stops the reading here; paths found before it are kept.
                        AppLogger.debug("AndroidMediaUtils", "error reading mount points", e);
                    }
                }

                // The volume roots derived from the app's external files folders are appended in
                // every case, so removable cards can appear even when mount parsing found nothing.
                pathList.addAll(guessExternalStorageDirs());

                // Add each path to the vector only once
                storagePaths = new Vector<String>(pathList.size());
                // Order is kept and later duplicates are dropped, so the first occurrence of a
                // path decides its position.
                for (int i = 0; i < pathList.size(); i++) {
                    if (AppLogger.isLoggable(3)) {
                        AppLogger.trace("AndroidMediaUtils", "SD compatible storage founded: " + pathList.get(i));
                    }

                    addUnique(storagePaths, pathList.get(i));
                }
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return storagePaths;
    }


    /**
     * Linear contains check; the lists here are short.
     */
    private void addUnique(Vector<String> list, String item) {
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    /**
     * Maps each genre's _ID to its name, both read as strings; a null cursor gives an empty map,
     * which leaves every genre lookup null.
     */
    private HashMap<String, String> getGenreMap() {
        String[] columns = new String[]{BaseColumns._ID, MediaStore.Audio.Genres.NAME};

        HashMap<String, String> genreMap = new HashMap<String, String>();
        // Covers the external volume only.
        Cursor cur = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                columns, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    genreMap.put(cur.getString(0), cur.getString(1));
                } while (cur.moveToNext());
            }
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return genreMap;
    }

    /**
     * Each app-specific external files folder is four levels below its volume root, e.g.
     * "/storage/emulated/0/Android/data/<package>/files" leads up to "/storage/emulated/0".
     */
    private Collection<String> guessExternalStorageDirs() {
        List<String> res = new ArrayList<String>(0);
        try {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

            for (File externalFile : externalFilesDirs) {
                // Null entries stand for volumes that are not available at the moment and are
                // skipped.
                if (externalFile != null) {
                    // A path with fewer than four parents gives a null parent here; the resulting
                    // exception is caught below and the paths collected so far are still returned.
                    String path = externalFile.getParentFile().getParentFile().getParentFile().getParentFile().getPath();
                    res.add(path);
                    AppLogger.debug("AndroidMediaUtils", () -> "guessing path of external storages: found " + path);
                }
            }
        } catch (Exception e) {
            AppLogger.info("AndroidMediaUtils", () -> "unable to guess external sd card path.");
        }
        return res;
    }

    /**
     * Scales and rotates the image to the given size and saves it to the destination of the scale info
     */
    @Override
    public boolean createRotatedThumbnail(final String filename, int maxWidth, int maxHeight, int rotation, ScaleInfo scaleInfo, Context context) {
        // Two-pass decode: the first pass reads only the bounds, the second decodes with a
        // power-of-two sample size, and the result is then scaled, rotated and saved to
        // scaleInfo's name.
        AppLogger.debug("AndroidMediaUtils", () -> "Resizing image " + filename + " to destination " + scaleInfo.getName() + " with new size " + maxWidth + "x" + maxHeight + " with context:" + context + " api level:" + Build.VERSION.SDK_INT);

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is = null;
        int ph = 0;
        int pw = 0;
        try {
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated; the stream must be reopened for the real decode.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            is = openStream(filename, context);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            AppLogger.debug("AndroidMediaUtils", () -> "Stream decoded to bitmap");
            // pw and ph are kept outside the try so the OutOfMemoryError message can report the
            // source size.
            pw = options.outWidth;
            ph = options.outHeight;
            // Filter only when the image is smaller than the requested size
            boolean filter = pw < maxWidth || ph < maxHeight;

            // The sample size doubles while halving again still leaves both sides above the
            // maximums; e.g. 4000x3000 into 400x300 gives 2, 4, then 8 (500x375 decoded) and
            // stops, since 3000/16 is 187, below 300.
            int sampleSize = 1;
            while (maxHeight < ph / (sampleSize * 2) && maxWidth < pw / (sampleSize * 2)) {
                sampleSize *= 2;
            }

            is = openStream(filename, context);
            // The second pass decodes pixels; inPurgeable has no effect on recent Android
            // versions.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize;
            options.inPurgeable = true;

            Bitmap bitmap = BitmapFactory.decodeStream(is,
                    null, options);
            is.close();

            // A null bitmap means the stream could not be decoded; the method then falls through
            // to return false.
            if (bitmap != null) {
                if (AppLogger.isLoggable(3)) {
                    AppLogger.trace("AndroidMediaUtils", "Decoded image size " + bitmap.getWidth()
                            + "x" + bitmap.getHeight()
                            + " (sample size " + sampleSize + ")");
                }

                // Scaling runs only when both sides exceed the maximums and keeps the aspect ratio
                // so that each side ends at least at its maximum: 500x375 into 400x300 gives
                // 400x300, and 800x1000 gives 400x500.
                if ((bitmap.getHeight() > maxHeight)
                        && (bitmap.getWidth() > maxWidth)) {
                    // Create thumbnail
                    int newh = (bitmap.getWidth() * maxHeight)
                            / bitmap.getHeight();
                    int neww = (bitmap.getHeight() * maxWidth)
                            / bitmap.getWidth();
                    if (AppLogger.isLoggable(3)) {
                        AppLogger.trace("AndroidMediaUtils", "newh/oldh = " + (maxHeight * 1.0 / bitmap.getHeight())
                                + " neww/oldw " + (maxWidth * 1.0 / bitmap.getWidth()));
                    }
                    Bitmap scaled;
                    // Despite the names, newh is the width that goes with maxHeight and neww is
                    // the height that goes with maxWidth; the branch picks whichever pair covers
                    // the whole box.
                    if (newh >= maxWidth) {
                        scaled = Bitmap.createScaledBitmap(bitmap, newh,
                                maxHeight, filter);
                        // The decoded bitmap is recycled right after scaling to release its pixels
                        // before the next allocation.
                        bitmap.recycle();
                    } else {
                        scaled = Bitmap.createScaledBitmap(bitmap, maxWidth,
                                neww, filter);
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                    if (AppLogger.isLoggable(3)) {
                        AppLogger.trace("AndroidMediaUtils", "Resized image size "
                                + bitmap.getWidth() + "x"
                                + bitmap.getHeight());
                    }
                } else {
                    AppLogger.debug("AndroidMediaUtils", () -> "picture does not need to be resized");
                }
                // Negative angles are not applied here; only positive rotations reach
                // rotateBitmap.
                if (rotation > 0) {
                    bitmap = rotateBitmap(rotation, bitmap);
                }
                // Save to file
                scaleInfo.setRatio(bitmap.getWidth(), bitmap.getHeight());

                // The ratio is set from the final, rotated size, so a 90-degree turn swaps width
                // and height in scaleInfo.
                boolean saved = saveBitmap(bitmap, scaleInfo.getName());
                if (bitmap != null)
                    bitmap.recycle();
                return saved;
            }
        } catch (OutOfMemoryError e) {
            // The error is rethrown with both sizes so callers see which resize ran out of memory;
            // IOExceptions instead become a false return.
            AppLogger.debug("AndroidMediaUtils", () -> "OutOfMemoryError", e);

            String fromSize = formatDimensions(pw, ph);
            String toSize = formatDimensions(maxWidth, maxHeight);

            throw new OutOfMemoryError("Error resizing bitmap from " + fromSize + " to " + toSize);
        } catch (IOException e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot create image thumbnail", e);
        } finally {
            // Both streams are already closed on the normal path; this close covers streams left
            // open when an exception interrupted the method.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLogger.debug("AndroidMediaUtils", () -> "Cannot close input stream", e);
                }
            }
        }
        return false;
    }

    private String formatDimensions(int width, int height) {
        // E.g. 400 and 300 give "(400, 300)".
        return "(" + width + ", " + height + ")";
    }

    /**
     * Counts the faces found in the image
     *
     * @param path
     * @return the number of faces, -1 if the image cannot be analysed
     */
    public static int countFaces(String path) {
        // FaceDetector works only on RGB_565 bitmaps, so the image is decoded in that format.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        try {
            // Checking file size. Big files (>0.7 MB) are skipped
            path = StringUtils.removeScheme(path);
            // 1 MB here is 1048576 bytes, so a file of 800000 bytes (about 0.76) is skipped with
            // -1; a missing file has length 0 and passes this check, then fails to decode.
            File file = new File(path);
            double fileMegaByte = file.length() / 1048576.0;
            if (fileMegaByte > 0.7) {
                AppLogger.trace("AndroidMediaUtils", () -> "Skipping face recognition on large file to avoid memory issue");
                return -1;
            }

            Bitmap img = BitmapFactory.decodeFile(path, options);
            // A null decode, e.g. unsupported format or missing file, is reported as -1, not as
            // zero faces.
            if (img == null) {
                return -1;
            }

            // Eliminate odd numbers
            if ((img.getWidth()) % 2 == 1) {
                // FaceDetector needs an even width, so the last column is cut off.
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth() - 1, img.getHeight());
            }

            int imageWidth = img.getWidth();
            int imageHeight = img.getHeight();
            // The detector is created for at most ten faces, and the array must have the same
            // size.
            int NUMBER_OF_FACE = 10;
            FaceDetector myFaceDetect = new FaceDetector(imageWidth, imageHeight,
                    NUMBER_OF_FACE);
            FaceDetector.Face[] myFace = new FaceDetector.Face[NUMBER_OF_FACE];
            myFaceDetect.findFaces(img, myFace);
            int count = 0;
            // Only faces with a confidence of at least 0.51 count; unfilled slots stay null and
            // are skipped.
            for (int i = 0; i < NUMBER_OF_FACE; i++) {
                if (myFace[i] != null && myFace[i].confidence() >= 0.51) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            // Any exception, including one from the detector, is reported as -1.
            AppLogger.debug("AndroidMediaUtils", () -> "Error checking the image for face: return -1", e);
            return -1;
        }
    }

    /**
     * The source is recycled after rotation, so callers must use only the returned bitmap; an
     * angle of zero returns the same bitmap untouched.
     */
    private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        if (angle != 0) {
            AppLogger.trace("AndroidMediaUtils", () -> "Rotating image of " + angle);

            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // Filtering is on, which smooths pixels for angles that are not multiples of 90
            // degrees; the new bitmap's size follows the rotated bounds.
            Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = tempBitmap;
        }
        return bitmap;
    }

    /**
     * The CD track number embedded in the file wins over the media store value passed as default;
     * missing metadata or any error keeps the default.
     */
    private String getTrackFromUri(Uri uri, String defaultTrack) {
        String track = defaultTrack;

        try {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(context, uri);
            if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                track = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                // The retriever is released only on the path where a track number was found.
                metaRetriver.release();
            }
        } catch (Throwable e) {
            AppLogger.info("AndroidMediaUtils", () -> "Cannot find metadata from uri: " + uri);
        }
        return track;
    }

    /**
     * Same lookup as getTrackFromUri but from a file system path.
     */
    private String getTrackFromFile(File file, String defaultTrack) {
        String track = defaultTrack;

        try {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(file.getPath());
            if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                track = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                metaRetriver.release();
            }
        } catch (Throwable e) {
            AppLogger.info("AndroidMediaUtils", () -> "Cannot find metadata from file: " + file);
        }
        return track;
    }


    /**
     * Queries each genre's member list for the file's path and stops at the first genre with a
     * match; HashMap order decides which genre wins when a file belongs to several.
     */
    private String findGenreName(File f, HashMap<String, String> genreMap) {
        // Find the genre whose members contain the file
        String genreName = null;
        Cursor cur = null;
        for (String key : genreMap.keySet()) {
            cur = context.getContentResolver().query(genreMembersUri(key),
                    new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{f.getPath()}, null);
            // On a match the cursor is left open for the close after the loop; otherwise it is
            // closed before the next genre is tried.
            if (cur != null && cur.getCount() != 0) {
                genreName = genreMap.get(key);
                break;
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        // Closes the cursor of the matching genre, or of the last genre tried when none matched.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return genreName;
    }

    private String findGenreNameById(String audioId, HashMap<String, String> genreMap) {
        // The same search by the track's media store _ID: the genre whose members include it
        String genreName = null;
        // One query per genre, compared by exact AUDIO_ID, stopping at the first genre with a
        // member row.
        for (String key : genreMap.keySet()) {
            Cursor cur = context.getContentResolver().query(genreMembersUri(key),
                    new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, MediaStore.Audio.Genres.Members.AUDIO_ID + "=?", new String[]{audioId}, null);
            if (cur != null) {
                if (cur.getCount() != 0) {
                    genreName = genreMap.get(key);
                }
                cur.close();
            }
            if (genreName != null) {
                break;
            }
        }
        return genreName;
    }

    private Uri genreMembersUri(String id) {
        // E.g. genre id "7" gives the genres uri followed by "/7/members".
        return Uri.parse(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() +
                        "/" + id + "/members"
        );
    }

    private String nullIfUnknown(String s) {
        // The media store uses "<unknown>" for missing tags, and "0" is treated as missing too, so
        // a zero duration or track also becomes null.
        return "<unknown>".equals(s) || "0".equals(s) ? null : s;
    }

    /**
     * Checks whether the content uri can be opened (only on Android 10 and later)
     *
     * @return
     */
    @Override
    public boolean isSupportedMedia(String fullPath) {
        // Blank input is rejected before Uri.parse.
        if (StringUtils.isBlank(fullPath)) {
            return false;
        }

        Uri uri = Uri.parse(fullPath);
        try {
            // Below API 29 the method always returns false, since the check runs only on Android
            // 10 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                AssetFileDescriptor afd = context.getContentResolver().openTypedAssetFile(uri, "*/*", null, null);
                boolean supported = afd != null;
                if (afd != null) {
                    afd.close();
                }
                return supported;
            }
        } catch (Throwable e) {
            // Do nothing
        }

        return false;
    }

    public int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    private InputStream openStream(String path, Context context) throws IOException {
        // The path is tried as a uri first; if the resolver throws, for example on a plain path
        // with no scheme, it is opened as a local file, whose IOException goes to the caller.
        try {
            Uri uri = Uri.parse(path);
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Stream cannot be opened as a uri" + path + " trying the fallback as a file ");
            return new LocalFile(path).openInputStream();
        }
    }

    /**
     * Returns the media store id of the file, or -1 if it is not found
     */
    public long getMediaItemId(Uri mediaProviderUri, String filePath) {
        AppLogger.debug("AndroidMediaUtils", () -> "getMediaItemIdFromProvider: " + filePath);
        final Context context = this.context;

        // The field is copied into a local before the null check.
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        long id = readItemIdFromMediaProvider(mediaProviderUri, context, filePath);

        AppLogger.debug("AndroidMediaUtils", () -> "Found id " + id + " for file " + filePath);

        return id;
    }

    /**
     * Creates the thumbnail for an image file using images media provider
     */
    private Bitmap getImageThumbnailFromProvider(Context context, String filePath, int width, int height) {
        AppLogger.debug("AndroidMediaUtils", () -> "Requiring id for image thumbnail " + filePath);

        // Obtain the id of the thumbnail
        long id = getMediaItemId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath);
        // -1 is readItemIdFromMediaProvider's "not found" value.
        if (-1 == id) {
            AppLogger.debug("AndroidMediaUtils", "Cannot find id for file " + filePath);
            return null;
        }

        AppLogger.debug("AndroidMediaUtils", () -> "Image Media Provider id is " + id);


        // Always requests the micro thumbnail, then scales it to the requested size with the
        // aspect ratio kept.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (null == thumbnail) {
            AppLogger.debug("AndroidMediaUtils", () -> "Invalid video bitmap, it's null");
            return thumbnail;
        } else
            return scaleBitmap(thumbnail, width, height);
    }

    /**
     * Creates the thumbnail for a video file using videos media provider
     */
    private Bitmap getVideoThumbnailFromProvider(Context context, String filePath, int width, int height) {
        AppLogger.debug("AndroidMediaUtils", () -> "Requiring id for video thumbnail " + filePath);

        // Obtain the id of the thumbnail
        long id = getMediaItemId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath);

        if (-1 == id) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot find id for file " + filePath);
            return null;
        } else {
            AppLogger.debug("AndroidMediaUtils", () -> "Video Media Provider id is " + id);

            int imageType = MediaStore.Images.Thumbnails.MICRO_KIND;
            // The mini thumbnail is requested only when both requested sides exceed 96 pixels;
            // smaller targets use the micro kind.
            if (width > 96 && height > 96) {
                imageType = MediaStore.Images.Thumbnails.MINI_KIND;
            }

            // A null bitmap is returned as is; only a real thumbnail is scaled.
            Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, imageType, null);
            if (null == thumbnail) {
                AppLogger.debug("AndroidMediaUtils", () -> "Invalid video bitmap, it's null");
                return thumbnail;
            } else
                return scaleBitmap(thumbnail, width, height);
        }
    }

    /**
     * Read the item id from media provider
     *
     * @param filePath
     * @return the id, or -1 if not found
     */
    private long readItemIdFromMediaProvider(Uri uri, Context context, String filePath) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidMediaUtils", "readItemIdFromMediaProvider: " + filePath);
        }

        // The path must match DATA exactly, unlike the LIKE lookups used for audio.
        final String[] columns =
                new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA};

        final String where =
                MediaStore.MediaColumns.DATA + "=?";

        final String[] whereVal = new String[]{filePath};

        Cursor cursor = context.getContentResolver().query(
                uri,
                columns,
                where,
                whereVal,
                null);

        long id = -1L;
        if (null != cursor) {
            // Only the first row's _ID is used; an empty or null cursor leaves -1.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Found the file
                int idIdx = cursor.getColumnIndexOrThrow(BaseColumns._ID);

                id = cursor.getLong(idIdx);

            }
            cursor.close();
        } else {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("AndroidMediaUtils", "Null cursor for file " + filePath);
            }
        }
        return id;
    }

    @Override
    public boolean createPreview(final String filename, int width, int height,
                                 final ScaleInfo scaleInfo) {

        // Despite its name this builds a video frame thumbnail; the file name is passed straight
        // to ThumbnailUtils and the video media store.
        AppLogger.debug("AndroidMediaUtils",
                () -> "Creating frame from video " + filename + " to destination " + scaleInfo.getName() + " with new size "
                        + width + "x" + height);

        Context context = this.context;
        if (context == null) {
            throw new IllegalStateException("Context is null");
        } else {
            // A null frame, from both ThumbnailUtils and the media store, ends in false without
            // writing a file.
            Bitmap thumbnail = getVideoThumbnail(context, filename, width, height);

            if (thumbnail != null) {
                // Save to file
                scaleInfo.setRatio(thumbnail.getWidth(), thumbnail.getHeight());

                // The ratio is set before saving, so it is updated even when saving then fails.
                return saveBitmap(thumbnail, scaleInfo.getName());
            } else {
                return false;
            }
        }
    }


    /**
     * Creates the thumbnail for a video file, falling back to the videos media provider
     */
    private Bitmap getVideoThumbnail(Context context, String filePath, int width, int height) {

        // Micro unless both sides exceed 96 pixels, the same rule as
        // getVideoThumbnailFromProvider.
        int kind = MediaStore.Video.Thumbnails.MICRO_KIND;
        if (width > 96 && height > 96) {
            kind = MediaStore.Video.Thumbnails.MINI_KIND;
        }

        Bitmap thumbnail = null;

        AppLogger.trace("AndroidMediaUtils", () -> "Try to obtain a video thumbnail with newer API 8 way for file " + filePath);

        // The frame is taken from the file directly first; the media store is used only when that
        // yields null.
        thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (thumbnail == null) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot create video thumbnail, back to previous way");

            thumbnail = getVideoThumbnailFromProvider(context, filePath, width, height);
        } else {
            // The provider path scales its own result, so scaling here covers only the
            // ThumbnailUtils bitmap.
            thumbnail = scaleBitmap(thumbnail, width, height);
        }

        return thumbnail;
    }

    @Override
    public boolean createThumbnail(String filename, int width, int height, ScaleInfo scaleInfo) {
        Context context = this.context;

        if (context == null) {
            throw new IllegalStateException("Context is null");
        } else {
            // Images are taken only from the media store thumbnail; a file without a media store
            // row gives false.
            Bitmap thumbnail = getImageThumbnailFromProvider(context, filename, width, height);

            if (thumbnail != null) {
                // Save to file
                scaleInfo.setRatio(thumbnail.getWidth(), thumbnail.getHeight());

                return saveBitmap(thumbnail, scaleInfo.getName());

            } else {
                return false;
            }
        }
    }

    /**
     * Keeps the aspect ratio by fixing the longer side: 640x480 into 200x200 gives 200x150, and a
     * square or portrait source keeps maxHeight and derives the width.
     */
    private Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        Bitmap scaledBitmap = null;
        try {
            // Create thumbnail keeping ratio
            if (source.getWidth() > source.getHeight()) {
                maxHeight = (source.getHeight() * maxWidth) / source.getWidth();
            } else {
                maxWidth = (source.getWidth() * maxHeight) / source.getHeight();
            }

            scaledBitmap = Bitmap.createScaledBitmap(source, maxWidth, maxHeight, true);
        } catch (Exception e) {
            AppLogger.debug("AndroidMediaUtils", "Cannot resize bitmap to new size " + maxWidth + "x" + maxHeight, e);
        }

        return scaledBitmap;
    }

    /**
     * Same arithmetic as scaleBitmap but without the null check or catch, so a failure propagates
     * to getThumbnailBitmap.
     */
    private Bitmap scaleBitmapKeepAspect(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap.getWidth() > bitmap.getHeight()) {
            maxHeight = (bitmap.getHeight() * maxWidth) / bitmap.getWidth();
        } else {
            maxWidth = (bitmap.getWidth() * maxHeight) / bitmap.getHeight();
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /**
     * Decodes the image file scaled to the given size, keeping its aspect ratio
     */
    public Bitmap getThumbnailBitmap(int dstWidth, int dstHeight, String sourcePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds pass only; the decoded size feeds the sample size computed next.
            BitmapFactory.decodeFile(sourcePath, options);

            options.inSampleSize = computeInSampleSize(options, dstWidth, dstHeight);

            options.inJustDecodeBounds = false;
            Bitmap thumbnail = BitmapFactory.decodeFile(sourcePath, options);
            // The sampled bitmap is then scaled exactly, e.g. 4000x3000 into 500x500 decodes at
            // sample 4 (1000x750) and scales to 500x375.
            return (thumbnail != null) ? scaleBitmapKeepAspect(thumbnail, dstWidth, dstHeight) : null;
        } catch (OutOfMemoryError e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot scale bitmap", e);
            return null;
        }
    }

    /**
     * Largest power of two that still keeps both decoded sides at or above the target: for
     * 4000x3000 and 500x500, 2 and 4 pass, but at 4 the next halving gives 375, below 500, so 4 is
     * returned.
     */
    private int computeInSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize;
        for (sampleSize = 1; width / sampleSize / 2 >= dstWidth && height / sampleSize / 2 >= dstHeight; sampleSize *= 2) {
        }
        return sampleSize;
    }

    @Override
    public boolean createThumbnail(Uri uri, final int dstWidth, final int dstHeight, ScaleInfo scaleInfo) {
        if (context == null) throw new IllegalStateException("Context is null");
        // Blocks the calling thread at blockingFirst() until the Glide target has delivered a
        // bitmap. Glide calls its targets on the main thread, so this must be called from a
        // background thread or it never returns. A bitmap from Glide's memory cache comes at once,
        // on this thread, before the wait: the subject keeps it for the wait.
        io.reactivex.subjects.BehaviorSubject<Bitmap> bitmapEmitter = io.reactivex.subjects.BehaviorSubject.create();
        // A bitmap request with fitCenter, so the result fits inside dstWidth by dstHeight with
        // its aspect ratio kept.
        RequestBuilder<Bitmap> bitmapFuture = Glide.with(context).asBitmap();
        bitmapFuture.load(uri);
        RequestBuilder<Bitmap> requestBuilder = (RequestBuilder<Bitmap>) bitmapFuture.fitCenter();
        requestBuilder.into(new CustomTarget<Bitmap>(dstWidth, dstHeight) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                // The first bitmap delivered is the one the wait below takes.
                bitmapEmitter.onNext(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                bitmapEmitter.onComplete();
            }
        });

        // A failed load ends the wait with no bitmap, and no thumbnail is made.
        Bitmap bMap = bitmapEmitter.blockingFirst(null);
        if (bMap == null) {
            return false;
        }
        // The ratio comes from the bitmap Glide delivered, which fitCenter has already sized to
        // the target box.
        scaleInfo.setRatio(bMap.getWidth(), bMap.getHeight());
        return saveBitmap(bMap, scaleInfo.getName());
    }


    /**
     * A null result is only logged; callers receive null.
     */
    private Uri resolveMediaStoreUri(File file, Context context) {
        Uri mediaStoreUri = resolveContentUri(file, context);
        if (mediaStoreUri != null) {
            AppLogger.debug("AndroidMediaUtils", () -> "resolved content uri to " + mediaStoreUri);
            return mediaStoreUri;
        } else {
            AppLogger.info("AndroidMediaUtils", () -> "unable to resolve content uri for given file, returning null");
            return null;
        }
    }

    private Uri resolveContentUri(File file, Context context) {
        // The external volume is tried first; the internal one only when the external lookup and
        // insert both give null.
        List<String> volumeNames = Arrays.asList(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_INTERNAL);

        for (String volume : volumeNames) {
            Uri uri = queryMediaStoreUri(file, context, volume);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private Uri queryMediaStoreUri(File file, Context context, String volumeName) {
        // the files provider is queried so that any kind of file can be resolved
        String absolutePath = file.getAbsolutePath();
        // Exact match on the absolute path in the files table, which covers every file type.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri(volumeName),
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=? ",
                new String[]{absolutePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The row id is appended to the same volume's files uri, giving the content uri of
            // that row.
            int mediaStoreId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            return Uri.withAppendedPath(MediaStore.Files.getContentUri(volumeName), "" + mediaStoreId);
        } else if (file.exists()) {
            // file exists on disk but is not indexed in the media store:
            // insert it into the media store to get a content uri
            ContentValues values = new ContentValues();
            // The file exists but has no media store row, so a row is inserted for its path and
            // the new row's uri returned; a failed insert gives null.
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            try {
                return context.getContentResolver().insert(MediaStore.Files.getContentUri(volumeName), values);
            } catch (Throwable t) {
                AppLogger.debug("AndroidMediaUtils", () -> "Failed to insert item to files media store", t);
            }
        }

        return null;
    }

    @Override
    public Long getSize(File file) {
        final Context context = this.context;

        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        // The file is turned into a media store uri first, which may insert a new row; a null uri
        // gives a null result.
        return getSize(resolveMediaStoreUri(file, context));
    }

    /**
     * Reads the video duration from the media provider, retrying a few times while it is not yet computed
     */
    @Override
    public Long getSize(Uri uri) {
        // Despite the name, the value read is the video DURATION column of the given uri.
        if (uri == null) {
            return null;
        }
        long duration = 0L;
        int attempt = 1;
        // Up to three reads; after each zero result it sleeps one second, so a file whose duration
        // stays zero waits about three seconds in all.
        while (attempt < 4) {
            String[] columns = new String[]{BaseColumns._ID, MediaStore.Video.Media.DURATION};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, columns, null, null, null);
                // A null or empty cursor ends the loop with duration still zero, which also
                // disables later retries.
                if (cursor == null) {
                    AppLogger.debug("AndroidMediaUtils", () -> "Null cursor for gived uri");
                    break;
                }
                if (cursor.getCount() == 0) {
                    cursor.close();
                    AppLogger.debug("AndroidMediaUtils", () -> "No items for given uri");
                    break;
                }
                cursor.moveToFirst();
                duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                final long foundDuration = duration;
                AppLogger.debug("AndroidMediaUtils",
                        () -> "Found duration for video " + uri.toString() + ": " + foundDuration);
                // A positive duration ends the loop; so does any duration once retries have been
                // disabled by an earlier call.
                if (duration > 0L || !durationRetryEnabled) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
                final int currentAttempt = attempt;
                AppLogger.trace("AndroidMediaUtils",
                        () -> "Waiting some time before a new recalculation of video duration " + currentAttempt);
                attempt++;
            } catch (SQLiteException e) {
                AppLogger.debug("AndroidMediaUtils", () -> "Failed to retrieve video duration", e);
                break;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // A final zero turns retries off for the rest of the process, so later files without a
        // duration do not each wait three seconds.
        if (duration == 0L) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot get videos duration, avoid multiple queries");
            durationRetryEnabled = false;
        }
        return duration;
    }

    @Override
    public void deleteFile(final String filename) {
        // Ask the media scanner to scan the path again
        refreshMediaProvider(context, filename);
    }

    @Override
    public File getTempFile() {
        // The app cache folder itself, not a new file in it.
        return context.getCacheDir();
    }

    @Override
    public File getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public void updateFields(Long id, String[] fields, int refreshableId) {
        // The fields are sent by background work once a network connection is available
        SaveMetadataWorker.enqueue(context, id, fields, refreshableId);
    }

    @Override
    public MediaInfo2 getInfo(File f) {
        // Fills a MediaInfo2 from the audio media store: title into name, artist into path, album
        // into albumName, duration into thumbnailPath and track into mimeType.
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidMediaUtils", "Searching music metadata of file " + f);
        }
        // fileId receives the genre name, found here by the file's path and in getInfo(Uri) by the
        // audio _ID.
        HashMap<String, String> genreMap = getGenreMap();
        MediaInfo2 metadata = new MediaInfo2();
        metadata.fileId = findGenreName(f, genreMap);
        String filePath = f.getPath();
        // The audio table is chosen from the path, internal or external storage.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);

        final String[] columns = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,};
        final String where = MediaStore.Audio.Media.DATA + " LIKE ?";
        final String[] whereVal = {filePath};
        // LIKE with the path as the pattern, as in getAlbumCover.
        Cursor cur = context.getContentResolver().query(uri, columns, where, whereVal, null);

        if (cur != null && cur.moveToFirst()) {
            metadata.name = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            metadata.path = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            metadata.albumName = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            metadata.thumbnailPath = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            // The track embedded in the file wins over the TRACK column, then "<unknown>" and "0"
            // become null and the rest is cut to its number, e.g. "3/12" becomes "3".
            metadata.mimeType = nullIfUnknown(getTrackFromFile(f, cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TRACK))));
            metadata.mimeType = parseTrackNumber(metadata.mimeType);
        } else {
            // Without a media store row only the name is set, from the file's base name, e.g.
            // "/music/song.mp3" gives "song".
            metadata.name = getBaseName(f.getPath());
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("AndroidMediaUtils", "Metadata of the file " + metadata.name + ": " + metadata.albumName + ", "
                    + metadata.path + ", " + metadata.thumbnailPath + ", " + metadata.mimeType + ", " + metadata.fileId);
        }
        return metadata;
    }

    @Override
    public MediaInfo2 getInfo(Uri uri) {
        AppLogger.debug("AndroidMediaUtils", () -> "Searching music metadata for uri " + uri);
        // Same field mapping as getInfo(File), but the genre is found by the row's _ID and any
        // error makes the whole result null.
        HashMap<String, String> genreMap = getGenreMap();
        MediaInfo2 metadata = new MediaInfo2();

        final String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media._ID};
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, columns, null, null, null);

            // With no row the result is an empty MediaInfo2, not null.
            if (cur != null && cur.moveToFirst()) {
                metadata.name = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                metadata.path = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                metadata.albumName = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                metadata.thumbnailPath = nullIfUnknown(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                metadata.mimeType = nullIfUnknown(getTrackFromUri(uri, cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TRACK))));
                metadata.mimeType = parseTrackNumber(metadata.mimeType);
                metadata.fileId = nullIfUnknown(findGenreNameById(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media._ID)), genreMap));
            }
        } catch (Throwable t) {
            AppLogger.debug("AndroidMediaUtils", () -> "Error getting music info", t);
            metadata = null;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return metadata;
    }


    @Override
    public OptionalValue<String> getPathObservable() {
        // Looks for the first storage volume reported as removable and returns its path; none
        // found, or any reflection failure, gives an empty value.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        // Look for a removable storage volume through reflection
        try {
            // getVolumeList and the StorageVolume getters are reached by reflection, so the code
            // compiles without calling them directly.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(storageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                final boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                // Volumes are checked in the order StorageManager lists them; the first removable
                // one is returned.
                if (removable == true) {
                    return OptionalValue.ofNullable(path);
                }
            }
        } catch (Exception e) {
            AppLogger.debug("AndroidMediaUtils", "Error while guessing external sdcard path: ", e);
        }

        return OptionalValue.empty();
    }

    @Override
    public Uri toUri(File mediaFile) {
        try {
            // The FileProvider uri is used first; a file outside the provider's configured paths
            // throws and falls back to the media store, which may insert a new row.
            return FileProvider.getUriForFile(context, PlatformEnvironmentHolder.getFileProviderAuthority(), mediaFile);
        } catch (Exception e) {
            AppLogger.info("AndroidMediaUtils", () -> "unable to resolve uri for a file using file provider, got exception " + e + " " + e.getMessage() + ", trying using the contentprovider ");
            return resolveMediaStoreUri(mediaFile, context);
        }
    }

    /**
     * Save bitmap to the destination file path as JPEG.
     *
     * @param bitmap
     * @param destinationFile
     */
    private boolean saveBitmap(final Bitmap bitmap, final String destinationFile) {
        // The bitmap is not recycled here; callers that own it recycle it after saving.
        AppLogger.trace("AndroidMediaUtils", () -> "saveToFile: " + destinationFile);

        if (bitmap == null) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot save image, null source bitmap");
            return false;
        }

        // An empty or null name means there is no destination and nothing is written.
        if (TextUtils.isEmpty(destinationFile)) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot save image, null destination file");
            return false;
        }

        OutputStream os = null;
        try {
            os = new LocalFile(destinationFile).openOutputStream();
            // JPEG at quality 50; the method returns true whenever no IOException occurs.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        } catch (IOException e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot save file", e);
            return false;
        } finally {
            // The stream is closed on every path; a failing close is only logged and does not
            // change the result.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    AppLogger.debug("AndroidMediaUtils", () -> "Cannot close output stream", e);
                }
            }
        }
        return true;
    }

    /**
     * Scan a file with MediaScannerConnection
     *
     * @param path the path to be scanned
     */
    public void refreshMediaProvider(final Context ctx, final String path) {
        // Connects, gives the connection 200 ms to come up, requests a scan only if it is
        // connected by then, and always disconnects at the end.
        AppLogger.trace("AndroidMediaUtils", () -> "refreshMediaProvider: " + path);

        MediaScannerConnection msc = null;

        try {
            msc = new MediaScannerConnection(ctx, null);

            msc.connect();

            // Wait a bit
            try {
                // connect() completes asynchronously; without this pause isConnected is very
                // likely still false and no scan would be requested.
                Thread.sleep(200);
            } catch (Exception ignored) {
            }

            // If the connection is not ready after the pause, no scan is requested and no error is
            // reported.
            if (msc.isConnected()) {
                AppLogger.debug("AndroidMediaUtils", () -> "Requesting scan for file " + path);

                msc.scanFile(path, null);
            }
        } catch (Exception e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Cannot to scan file", e);
        } finally {
            if (msc != null) {
                // Disconnect scanner
                msc.disconnect();
            }
        }
    }

    /**
     * The drawable must be non-null; valid means it has a bitmap that has not been recycled.
     */
    public static boolean isBitmapValid(BitmapDrawable bitmapDrawable) {
        return (bitmapDrawable.getBitmap() != null) && !bitmapDrawable.getBitmap().isRecycled();
    }

    private static Pair<Integer, Integer> readSize(String imagePath) {
        // Bounds-only decode; BitmapFactory reports -1 for both sides when the file cannot be
        // read.
        BitmapFactory.Options options = new BitmapFactory.Options();


        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);


        final int bitmapWidth = options.outWidth;
        final int bitmapHeight = options.outHeight;
        return new Pair<>(bitmapWidth, bitmapHeight);
    }

    private static int calcSampleSize(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        // Sample size from the smaller of the two shrink factors, at least 1: 4000x3000 cropped to
        // 3000x3000 gives min(1, 1) = 1, while 4000x4000 aimed at 1000x1000 gives 4.
        int sampleSize = Math.max(1, Math.min(srcWidth / maxWidth, srcHeight / maxHeight));
        return sampleSize;
    }

    public static Bitmap decodeCroppedBitmap(String imagePath, float ratio) {
        // Centre crop to ratio, read as long side over short side: wider images lose columns,
        // taller images lose rows, and images between 1/ratio and ratio are decoded whole.
        Pair<Integer, Integer> imageSize = readSize(imagePath.toString());
        int bitmapWidth = imageSize.getLeft();
        int bitmapHeight = imageSize.getRight();
        float aspectRatio = (float) bitmapWidth / bitmapHeight;
        float sLeft = 0;
        float sTop = 0;
        float sRight = bitmapWidth;
        float sBottom = bitmapHeight;
        int sWidth;
        int sHeight;

        // E.g. ratio 1 on 4000x3000: the crop width is 3000 and 500 pixels are cut from each side,
        // giving the rectangle 500,0 to 3500,3000.
        if (aspectRatio > ratio) {

            sWidth = Math.round(ratio * bitmapHeight);
            sHeight = bitmapHeight;

            float xOffset = 0.5f * (bitmapWidth - sWidth);
            sLeft += xOffset;
            sRight -= xOffset;

        } else if (aspectRatio < 1 / ratio) {

            // E.g. ratio 1 on 3000x4000: aspect 0.75 is below 1, so the crop height is 3000 and
            // 500 rows are cut from top and bottom.
            sWidth = bitmapWidth;
            sHeight = Math.round(ratio * bitmapWidth);

            float yOffset = 0.5f * (bitmapHeight - sHeight);
            sTop += yOffset;
            sBottom -= yOffset;

        } else {
            sWidth = bitmapWidth;
            sHeight = bitmapHeight;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            options.inSampleSize = calcSampleSize(bitmapWidth, bitmapHeight, sWidth, sHeight);

            // Only the crop rectangle is decoded, at the sample size computed above.
            BitmapRegionDecoder rDecoder = BitmapRegionDecoder.newInstance(imagePath, false);
            Rect rect = new Rect((int) sLeft, (int) sTop, (int) sRight, (int) sBottom);
            return rDecoder.decodeRegion(rect, options);
        } catch (Exception e) {
            AppLogger.debug("AndroidMediaUtils", () -> "Something went wrong in bitmap decoding. Using the original bitmap " + imagePath, e);
            // On any decode error the whole image is decoded instead, with the same sample size
            // and no crop.
            return BitmapFactory.decodeFile(imagePath, options);
        }
    }

}
