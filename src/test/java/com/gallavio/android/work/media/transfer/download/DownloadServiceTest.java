/*
 * Queues a forced download of a cloud picture and checks that the download service starts, fetches
 * the file from TestSapiServer and inserts a MediaStore image row under the file's name. The test
 * sets Wi-Fi on the shadow ConnectivityManager and inserts into source 2048 a record whose remote
 * URL points at the server. It saves a pending entry and waits for the service's start intent. It
 * then creates and starts the service itself and reads the shadow content resolver's inserts. The
 * @After method empties the download queue.
 */
package com.gallavio.android.work.media.transfer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.transfer.pending.PendingDownloadFactory;
import com.gallavio.transfer.pending.PendingDownloadRepository;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download queue: a queued cloud picture starts the download service, which fetches the file and hands it to the device gallery. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void stop() {
        // The queue is a process-wide singleton: leave it empty for the next tests.
        Controller.getInstance().getDownloadManager().clearAll();
    }

    @Test
    public void queuedPictureIsDownloadedIntoTheGallery() throws Exception {
        // Serves the file body; the same key is checked with asked() below to prove the file was
        // fetched.
        server.answers.put("/files/beach.jpg?null", "picture bytes");
        // The device is on Wi-Fi.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Makes the observer read the Wi-Fi state now, before the queue gets its entry.
        NetworkStatusObserver.getInstance().refresh();
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        // The table is opened before a record is made and inserted.
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("media_type"), "picture");
        record.setString(table.getColumnIndex("guid"), "31");
        record.setString(table.getColumnIndex("item_etag"), "e1");
        // The remote URL points at the test server, so the download reaches the answer set above.
        record.setString(table.getColumnIndex("item_remote_url"), server.url() + "/files/beach.jpg");
        // Empty local paths for the file, thumbnail and preview leave the record with no local
        // copy.
        record.setString(table.getColumnIndex("item_path"), "");
        record.setString(table.getColumnIndex("thumbnail_path"), "");
        record.setString(table.getColumnIndex("preview_path"), "");
        // 13 is the length of the served body "picture bytes".
        record.setLong(table.getColumnIndex("size"), 13L);
        record.setLong(table.getColumnIndex("item_remote_dirty"), 0L);
        table.insert(record);
        PendingDownloadRepository downloads = Controller.getInstance().getDownloadManager();
        // Saving the entry is what triggers the service start awaited below.
        downloads.saveEntry(PendingDownloadFactory.createForced(record, 2048, true, null));

        // The download trigger starts the service once the queue has an entry.
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // The trigger starts the service asynchronously; peek leaves the intent queued, and
        // getNextStartedService then takes it.
        TestSapiServer.waitFor(() -> application.peekNextStartedService() != null);
        Intent start = application.getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // Robolectric records the start without running the service, so the test creates it and
        // delivers the command with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        // The file is fetched and handed to the gallery (MediaStore); writing into the gallery's
        // file needs file descriptors that this JVM does not open to Robolectric.
        ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The fetch and the gallery insert run after startCommand returns, so this waits for the
        // first insert.
        TestSapiServer.waitFor(() -> !resolver.getInsertStatements().isEmpty());
        assertTrue(server.asked("/files/beach.jpg?null"));
        // The first insert is the one the download made, as no other insert is made in this test.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("beach.jpg", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
