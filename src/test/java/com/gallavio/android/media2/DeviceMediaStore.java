/*
 * A test ContentProvider. install() registers it under the MediaStore authority, and the insert
 * helpers write a real file under the app's external files directory before inserting its row
 * through the content resolver, which reaches insert here. Rows of every media kind are told apart
 * by a media_type column taken from the URI path. where() combines that type, an _id from a
 * numeric last path segment and the caller's selection; query, delete and update all use it. query
 * also answers genre and genre-member URIs from two more tables, and getType and openFile are
 * built on query. All state lives in the in-memory database created in onCreate.
 */
package com.gallavio.android.media2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The device's media provider for tests: rows inserted through the content resolver into
 * content://media/external/{images,video}/media are held in one files table, as MediaStore holds
 * them, and a row's file (its _data) is served on open, for reading or writing.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Created in onCreate; its rows last only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider under the media authority. */
    public static DeviceMediaStore install() {
        // Robolectric creates the provider, calls onCreate and registers it, so content resolver
        // calls on the media authority reach it.
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a small JPEG into the camera folder and inserts its row as the camera app would. */
    public static Uri insertCameraPicture(Context context, String name, long takenMillis) throws IOException {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // An 8 by 6 bitmap compressed to JPEG in memory; the width and height stored below match
        // it.
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues values = cameraRow(context, name, jpeg.toByteArray(), "image/jpeg", takenMillis);
        values.put(MediaStore.MediaColumns.WIDTH, 8);
        values.put(MediaStore.MediaColumns.HEIGHT, 6);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes the given bytes as a video into the camera folder and inserts its row as the camera app would. */
    public static Uri insertCameraVideo(Context context, String name, byte[] bytes, long takenMillis) throws IOException {
        ContentValues values = cameraRow(context, name, bytes, "video/mp4", takenMillis);
        // A fixed duration of 1000 ms.
        values.put(MediaStore.MediaColumns.DURATION, 1000);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes the file into the camera folder; the row of a camera's file, taken at the given time. */
    private static ContentValues cameraRow(Context context, String name, byte[] bytes, String type, long takenMillis) throws IOException {
        // DCIM/Camera under the app's external files directory, created when missing.
        File dir = new File(context.getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        // The bucket id is the hash of the lowercased bucket name, as insertAudio also does for
        // its folder.
        values.put(MediaStore.MediaColumns.BUCKET_ID, "Camera".toLowerCase().hashCode());
        // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN stays in milliseconds; for
        // example, 5,500 ms gives 5 s.
        values.put(MediaStore.MediaColumns.DATE_ADDED, takenMillis / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, takenMillis / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, takenMillis);
        return values;
    }

    /** Writes a small audio file into the given folder and inserts its row as the recorder would. */
    public static Uri insertAudio(Context context, String folder, String name, long addedMillis) throws IOException {
        File dir = new File(context.getExternalFilesDir(null), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, so the stored size is 2048.
            out.write(new byte[2048]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The title is the name without its last extension, so "song.mp3" gives "song". The name
        // must contain a dot, since lastIndexOf returns -1 otherwise and substring then throws.
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
        values.put(MediaStore.MediaColumns.BUCKET_ID, folder.toLowerCase().hashCode());
        values.put(MediaStore.MediaColumns.DATE_ADDED, addedMillis / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, addedMillis / 1000);
        values.put(MediaStore.MediaColumns.DURATION, 1000);
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        // Besides the columns the helpers fill, audio fields are kept; orientation and is_pending
        // default to 0 and volume_name to 'external'.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER,"
                + " title TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, volume_name TEXT DEFAULT 'external',"
                + " artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, track INTEGER, year INTEGER)");
        // Genres and their members are held in their own tables, joined to files by the audio
        // row's _id.
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        return true;
    }

    /**
     * Tested in the order video, audio, images; for example, /external/images/media/5 gives
     * MEDIA_TYPE_IMAGE. Any other path gives -1, which means no type filter in where and is stored
     * as-is on insert.
     */
    private static int mediaType(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (path.contains("/audio/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        if (path.contains("/images/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        return -1;
    }

    /**
     * Starts from "1" so each condition can be appended with AND. For example, images/media/7 with
     * selection x gives "1 AND media_type=1 AND _id=7 AND (x)".
     */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        int type = mediaType(uri);
        if (type != -1) where.append(" AND media_type=").append(type);
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment is taken as a row id; a collection URI ends in "media"
        // and adds no id filter.
        if (last != null && last.matches("\\d+")) where.append(" AND _id=").append(last);
        // Wrapping the selection in parentheses keeps an OR inside it from escaping the type and
        // id conditions.
        if (selection != null && !selection.isEmpty()) where.append(" AND (").append(selection).append(")");
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        java.util.List<String> segments = uri.getPathSegments();
        // The device keeps no thumbnails of its own for these pictures.
        if (segments.contains("thumbnails")) return new android.database.MatrixCursor(projection);
        if (segments.contains("genres")) {
            if (segments.contains("members")) {
                // The genre id is the segment after "genres"; Long.parseLong throws
                // NumberFormatException if it is not a number, and the parsed value is what goes
                // into the SQL.
                String genreId = segments.get(segments.indexOf("genres") + 1);
                // Members are audio rows joined to genre_members on their _id; the caller's
                // selection is ANDed after the genre filter.
                return db.query("files JOIN genre_members ON files._id = genre_members.audio_id", projection,
                        "genre_members.genre_id=" + Long.parseLong(genreId) + (selection != null ? " AND (" + selection + ")" : ""),
                        selectionArgs, null, null, sortOrder);
            }
            // Any other genres URI lists the genres table with the caller's arguments unchanged.
            return db.query("genres", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Every other URI reads the files table, filtered by type, id and selection through where.
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Returns the first matching row's mime type, or null when no row matches; for a
        // collection URI that is the first row's type.
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values, so the caller's ContentValues is not changed by the added columns.
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        // Rows inserted by the helpers always carry _data; only a row without it gets a path in
        // the public Downloads directory.
        if (!row.containsKey("_data")) {
            // A file that an app writes through the provider (a download) is placed, as on a phone, in Downloads under its name.
            row.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    values.getAsString("_display_name")).getPath());
        }
        // SQLiteDatabase.insert returns -1 when the insert fails, and that -1 would then be
        // appended to the URI.
        long id = db.insert("files", null, row);
        // The new row's URI is the insert URI with the row id appended, which where() later
        // matches by its numeric last segment.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uses the same where as query, so a URI with an id deletes only that row of its type.
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are filtered exactly as deletes and queries are.
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            // A URI matching no row fails with the URI as the message.
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            // Creates the parent folders so a writing mode can create a file that does not yet
            // exist, such as one in Downloads.
            file.getParentFile().mkdirs();
            // parseMode turns a mode string such as "r", "w" or "rw" into the flags for open.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
