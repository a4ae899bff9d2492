/*
 * Checks one upload from queue to server. The test writes a 13-byte file, inserts a gallery record
 * for it into source 2048's table and saves a pending upload for that record. It waits for the
 * upload trigger to start a service, then runs UploadService by hand with the captured intent.
 * When the queue no longer holds the item, it checks the server's requests and the guid written
 * back to the record. The queue is shared by every test, so @After empties it.
 */
package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** The upload queue: a queued device picture starts the upload service, which sends the file to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * A signed-in test server for each test; the final assertions read what it was asked through
     * asked and requests.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void stop() {
        // The queue is a process-wide singleton: leave it empty for the next tests.
        Controller.getInstance().getUploadManager().clearAll();
    }

    @Test
    public void queuedPictureIsUploaded() throws Exception {
        ScreenTestSupport.uploadsOnWifi(server);
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        // "picture bytes" is 13 bytes in UTF-8, matching the size of 13 set below, and the content
        // request recorded by the server must end with exactly these bytes.
        Files.write(picture.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        // The same source id, 2048, is passed again to PendingUploadFactory.create and
        // hasUploadForItem, so the queue entry and the later lookup refer to this table.
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("media_type"), "picture");
        record.setString(table.getColumnIndex("mime"), "image/jpeg");
        // A file URI to the file just written, so the upload has real bytes to send.
        record.setString(table.getColumnIndex("item_path"), "file://" + picture.getAbsolutePath());
        record.setString(table.getColumnIndex("item_remote_url"), "");
        record.setString(table.getColumnIndex("thumbnail_path"), "");
        record.setString(table.getColumnIndex("preview_path"), "");
        record.setLong(table.getColumnIndex("size"), 13L);
        record.setLong(table.getColumnIndex("creation_date"), 1600000000000L);
        record.setLong(table.getColumnIndex("last_modified"), 1600000000000L);
        record.setLong(table.getColumnIndex("modification_date"), 1600000000000L);
        record.setLong(table.getColumnIndex("upload_content_status"), 0L);
        record.setLong(table.getColumnIndex("synchronized"), 0L);
        record.setLong(table.getColumnIndex("deleted"), 0L);
        record.setLong(table.getColumnIndex("dirty"), 1L);
        record.setLong(table.getColumnIndex("dirty_content"), 1L);
        record.setLong(table.getColumnIndex("parent_folder_id"), -1L);
        table.insert(record);
        // The key exists only after insert, so it is read here and not from the new record.
        long itemId = (Long) record.getKey();
        PendingUploadRepository uploads = Controller.getInstance().getUploadManager();
        uploads.saveEntry(PendingUploadFactory.create(record, 2048, true));

        // The upload trigger starts the service once the queue has an entry.
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // peekNextStartedService leaves the intent queued, so the getNextStartedService call below
        // still takes it.
        TestSapiServer.waitFor(() -> application.peekNextStartedService() != null);
        Intent start = application.getNextStartedService();
        assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
        // Robolectric records service starts but does not run them, so the service is built from
        // the captured intent and driven through create and startCommand (flags 0, startId 1).
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        // The upload counts as finished once the queue no longer has an entry for this item in
        // source 2048.
        TestSapiServer.waitFor(() -> !uploads.hasUploadForItem(itemId, 2048));

        assertTrue(server.asked("/sapi/upload/picture?save-metadata"));
        assertTrue(server.requests.contains("/sapi/upload/picture?save picture bytes"));
        assertFalse(uploads.hasUploadForItem(itemId, 2048));
        // The record is read back from the table, so the guid check sees what the upload stored
        // and not the local copy.
        StorageRecord uploaded = MediaMetadataUtils.findItem(itemId, table);
        assertEquals("77", uploaded.getString(table.getColumnIndex("guid")));
    }
}
