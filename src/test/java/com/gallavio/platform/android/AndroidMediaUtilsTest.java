/*
 * Checks that getInfo on an audio content URI reads the track's title into name and the name of
 * the genre that contains the track into fileId. The nested MusicStore provider answers by URI
 * path: genre members, the genre list, or else the track row.
 */
package com.gallavio.platform.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.util.MediaStore2.MediaInfo2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The music info of an audio content uri names the genre that the track belongs to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidMediaUtilsTest {

    @Test
    public void audioUriGetsTheGenreItBelongsTo() {
        // Registering under MediaStore.AUTHORITY sends every media query made through the
        // application's resolver to MusicStore.
        Robolectric.setupContentProvider(MusicStore.class, MediaStore.AUTHORITY);
        Uri track = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7");

        MediaInfo2 info = new AndroidMediaUtils(RuntimeEnvironment.getApplication()).getInfo(track);

        assertEquals("Song", info.name);
        // Jazz has id 7, the same as the track, so Rock can only come from asking genre 1 for its
        // members.
        assertEquals("Rock", info.fileId);
    }

    /** A device with track 7 in genre 1 (Rock), and a genre 7 (Jazz) that it is not in. */
    public static class MusicStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> segments = uri.getPathSegments();
            // Membership answers one column, the track id, and only for genre 1 asked about track
            // 7; any other pair gets an empty cursor.
            if (segments.contains("members")) {
                if (segments.get(segments.indexOf("genres") + 1).equals("1") && args[0].equals("7")) {
                    cursor.addRow(new Object[] {"7"});
                }
            } else if (segments.contains("genres")) {
                // Each genre row has two values, so the genre query must project exactly two
                // columns: MatrixCursor.addRow rejects a row whose length differs from the
                // projection.
                cursor.addRow(new Object[] {"1", "Rock"});
                cursor.addRow(new Object[] {"7", "Jazz"});
            } else {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The track row fills each asked column: the title gets "Song", the id gets
                    // "7", and every other column gets "1000".
                    row[i] = MediaStore.Audio.Media.TITLE.equals(projection[i]) ? "Song"
                            : MediaStore.Audio.Media._ID.equals(projection[i]) ? "7" : "1000";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
