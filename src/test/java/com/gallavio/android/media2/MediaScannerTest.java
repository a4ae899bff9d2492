/*
 * Checks that scanning source 2048 imports the pictures put into the device MediaStore, with each
 * test starting from the app state that the freshAppAndSignOut rule gives. The first test inserts
 * two camera pictures, runs one enabled scan and counts the table's rows. The second test scans,
 * then inserts one more camera picture and a PNG in the "Screenshots" bucket before scanning
 * again, and compares the sorted names. It then runs a scan with the same options set to disabled.
 * The names helper reads each record's name through MediaMetadataUtils, so the comparisons do not
 * depend on row order.
 */
package com.gallavio.android.media2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.storage.RecordCursor;

import com.gallavio.android.activities.ScreenTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media scan: pictures that the device's MediaStore holds in the camera folder are imported into the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void scanImportsTheCameraPicturesIntoTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceMediaStore.install();
        DeviceMediaStore.insertCameraPicture(context, "IMG_0001.jpg", 1_600_000_000_000L);
        DeviceMediaStore.insertCameraPicture(context, "IMG_0002.jpg", 1_600_000_100_000L);

        BaseSyncSource gallery = Controller.getInstance().getContentStore().getSource(2048);
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        // blockingAwait holds the test until the scan has finished, so the query below sees every
        // imported row rather than a partial scan.
        gallery.getScanner().scan(options).blockingAwait();

        RecordCursor items = gallery.getTable().query();
        // The finally block closes the cursor even when the count assertion fails.
        try {
            assertEquals(2, items.getCount());
        } finally {
            items.close();
        }
    }

    @Test
    public void aSecondScanAddsOnlyNewCameraPicturesAndSkipsOtherFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceMediaStore.install();
        DeviceMediaStore.insertCameraPicture(context, "IMG_0001.jpg", 1_600_000_000_000L);
        BaseSyncSource gallery = Controller.getInstance().getContentStore().getSource(2048);
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        gallery.getScanner().scan(options).blockingAwait();

        DeviceMediaStore.insertCameraPicture(context, "IMG_0002.jpg", 1_600_000_100_000L);
        // The screenshot goes straight through the content resolver with its bucket set to
        // "Screenshots", not through insertCameraPicture, so only the folder differs from a camera
        // picture.
        android.content.ContentValues screenshot = new android.content.ContentValues();
        screenshot.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "Screenshot_1.png");
        screenshot.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
        screenshot.put(android.provider.MediaStore.MediaColumns.SIZE, 10L);
        screenshot.put(android.provider.MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Screenshots");
        context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, screenshot);
        gallery.getScanner().scan(options).blockingAwait();

        // Only the two camera pictures are expected: IMG_0002 from the second scan, and no
        // Screenshot_1.png, so the scan must skip other buckets.
        assertEquals(java.util.Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg"), names(gallery));

        // A scan that is not enabled imports nothing.
        DeviceMediaStore.insertCameraPicture(context, "IMG_0003.jpg", 1_600_000_200_000L);
        // The same options object is reused with only isEnabled switched off, so the new IMG_0003
        // is the one change; the count must stay at 2.
        options.isEnabled = false;
        gallery.getScanner().scan(options).blockingAwait();
        assertEquals(2, names(gallery).size());
    }

    private static java.util.List<String> names(BaseSyncSource source) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        RecordCursor items = source.getTable().query();
        try {
            while (items.hasMoreElements()) {
                names.add(com.gallavio.client.source.media.MediaMetadataUtils.getName(items.nextElement()));
            }
        } finally {
            items.close();
        }
        // Sorting makes the list comparable with a fixed expected list whatever order the cursor
        // returns rows in.
        java.util.Collections.sort(names);
        return names;
    }
}
