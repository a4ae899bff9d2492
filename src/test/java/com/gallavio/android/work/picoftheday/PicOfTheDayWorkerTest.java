/*
 * Runs PicOfTheDayWorker through WorkManager's default factory against an HttpServer on the
 * loopback interface, which the app's configuration is pointed at. In the first test the server
 * returns a picture: its details must be stored, its image cached under a key built from the
 * stored picture's hash, and the last request must be that image's download. In the second test
 * the server returns no picture: a fake media store and a gallery record supply a device picture,
 * which is stored and never downloaded. @Before saves the configuration values that startServer
 * overwrites, and @After writes them back and saves them.
 */
package com.gallavio.android.work.picoftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.db.SourceContext;
import app.di.ServiceFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.StoredPicture;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily picture-of-the-day work: it takes the server's picture of the day, stores it and caches its image for the preview; without one it makes one from a device picture. */
@RunWith(RobolectricTestRunner.class)
public class PicOfTheDayWorkerTest {

    /** The device's media store, answering the id, date and name of one picture. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this same single row, whatever its projection or selection. Id 7
            // matches the gallery record's item_uri ending in /7, and DATE_ADDED is 1_600_000_000
            // seconds.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {7L, 1_600_000_000L, "beach.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data; the other operations return null or zero and change
            // nothing.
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

    private String browserUrl;
    private int authType;
    private String accessToken;
    private String refreshToken;
    private String expiresIn;
    private long lastRefreshDate;
    private boolean credCheckPending;

    /** The controller and its store outlive the test's application: what this test sets is put back. */
    @Before
    public void keepTheConfiguration() {
        // Removed first so that a picture stored by an earlier test is not read back as this
        // test's result.
        StoredPicture.remove();
        Configuration configuration = Controller.getInstance().getConfiguration();
        browserUrl = configuration.getBrowserUrl();
        authType = configuration.getAuthType();
        accessToken = configuration.getOauth2AccessToken();
        refreshToken = configuration.getOauth2RefreshToken();
        expiresIn = configuration.getOauth2ExpiresIn();
        lastRefreshDate = configuration.getOauth2LastRefreshDate();
        credCheckPending = configuration.isCredCheckPending();
    }

    @After
    public void restore() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setBrowserUrl(browserUrl);
        configuration.setAuthType(authType);
        configuration.setOauth2AccessToken(accessToken);
        configuration.setOauth2RefreshToken(refreshToken);
        configuration.setOauth2ExpiresIn(expiresIn);
        configuration.setOauth2LastRefreshDate(lastRefreshDate);
        configuration.setCredCheckPending(credCheckPending);
        // The restored values are saved, because startServer saved its own values to storage.
        configuration.save();
        StoredPicture.remove();
    }

    private static ListenableWorker.Result runWorker(Application app) throws Exception {
        // Parameters are built by hand: a random id, empty input, no tags and run attempt 0.
        // Runnable::run is the background executor, so work handed to it runs on the calling
        // thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // With the default factory and no custom one, the worker is created from its class name.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, PicOfTheDayWorker.class.getName(), params);
        // startWork returns a future. The 20-second bound makes a stuck worker fail the test
        // instead of hanging it.
        return worker.startWork().get(20, TimeUnit.SECONDS);
    }

    /** The test's own server on the loopback interface, signed in to: answers the picture of the day with the given media and any image with a JPEG. */
    private static HttpServer startServer(String media, List<String> asked) throws Exception {
        // A 60×40 green JPEG at quality 95; the width of 60 is checked again after the image is
        // read from the cache.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Port 0 lets the system pick a free port, which is read back to build the browser URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            // The full URI, path and query, of every request is recorded. The callers pass a
            // CopyOnWriteArrayList because the server's handler adds entries while the test thread
            // reads them.
            asked.add(request);
            byte[] body;
            // Requests for the picture of the day get the JSON envelope around the given media
            // array; every other path gets the JPEG bytes.
            if (request.startsWith("/sapi/media/picoftheday")) {
                body = ("{\"success\":\"true\",\"data\":{\"media\":" + media + "}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            } else {
                body = jpeg.toByteArray();
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            }
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Points the app at this server. The name is localhost while the socket is bound to the
        // loopback address.
        configuration.setBrowserUrl("http://localhost:" + server.getAddress().getPort());
        // The values set from here to the save call are the ones @Before recorded and @After
        // restores.
        configuration.setAuthType(1);
        configuration.setOauth2AccessToken("access-token");
        configuration.setOauth2RefreshToken("refresh-token");
        configuration.setOauth2ExpiresIn("3600");
        configuration.setOauth2LastRefreshDate(System.currentTimeMillis());
        configuration.setCredCheckPending(false);
        configuration.save();
        return server;
    }

    @Test
    public void storesTheServersPictureAndCachesItsImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = new CopyOnWriteArrayList<>();
        // One server picture, with id 42 and the name sunset.jpg, is what the stored picture must
        // carry afterwards.
        HttpServer server = startServer("[{\"id\":42,\"name\":\"sunset.jpg\",\"mediatype\":\"picture\","
                + "\"creationdate\":1600000000000,\"origin\":{\"name\":\"potd\"}}]", asked);
        try {
            ListenableWorker.Result result = runWorker(app);

            assertEquals(ListenableWorker.Result.success(), result);
            PicOfTheDay stored = ServiceFactory.createPicOfTheDayRepository().getStoredPicOfTheDay().blockingGet();
            // asked.toString() as the message shows every request made if the check fails.
            assertEquals(asked.toString(), Long.valueOf(42), stored.getProvider().getGuid());
            assertEquals("sunset.jpg", stored.getFileName());
            // The cache key is the fixed prefix followed by the stored picture's unique hash, so
            // it only matches if the stored and cached pictures agree.
            Bitmap cached = Controller.getInstance().getUtils().loadBitmap(
                    "PicOfTheDayBitmapCache_FILE_CACHE_KEY" + stored.computeImageUniqueHash());
            assertNotNull(cached);
            assertEquals(60, cached.getWidth());
            // The last request must be the image download for item 42, which shows the image was
            // fetched after the picture was stored.
            assertTrue(asked.toString(), asked.get(asked.size() - 1).contains("fdoid=42"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutAServerPictureMakesOneFromADevicePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        Table table = gallery.getTable();
        table.open();
        // A gallery picture whose item_uri names media id 7, the id the fake provider answers
        // with.
        StorageRecord record = table.newRecord();
        record.setField(table.getColumnIndex("media_type"), "picture");
        record.setField(table.getColumnIndex("item_path"), "file:///sdcard/DCIM/beach.jpg");
        record.setField(table.getColumnIndex("item_uri"), "content://media/external/images/media/7");
        table.insert(record);
        List<String> asked = new CopyOnWriteArrayList<>();
        // An empty media array means the server has no picture of the day, which sends the worker
        // to the device picture.
        HttpServer server = startServer("[]", asked);
        try {
            assertEquals(ListenableWorker.Result.success(), runWorker(app));

            PicOfTheDay stored = ServiceFactory.createPicOfTheDayRepository().getStoredPicOfTheDay().blockingGet();
            // Id 7 comes from the record's item_uri and the provider's row.
            assertEquals(Long.valueOf(7), stored.getProvider().getId());
            assertEquals("beach_1.jpg", stored.getFileName());
            assertEquals("THE_ONLY_FILTER_WE_LIKE", stored.getFilterName());
            // The provider's DATE_ADDED of 1_600_000_000 seconds must come out as
            // 1_600_000_000_000 milliseconds.
            assertEquals(1_600_000_000_000L, stored.getDateTaken());
            // the device picture is drawn when shown; nothing is downloaded for it (the signed-in
            // app's own gallery sync may ask the server meanwhile)
            assertTrue(asked.toString(), asked.contains("/sapi/media/picoftheday?action=get"));
            assertFalse(asked.toString(), asked.stream().anyMatch(request -> request.contains("fdoid=")));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
            // the gallery's table outlives the test's application
            table.delete(record.getKey());
        }
    }
}
