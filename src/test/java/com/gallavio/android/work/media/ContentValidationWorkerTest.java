package com.gallavio.android.work.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.work.HeldWork;
import com.gallavio.android.work.media.transfer.upload.UploadService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferEventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/**
 * The content validation of an upload: a photo backed up to the cloud server's stand-in is
 * validating as its upload ends and validated once the app asks again; the delayed validation of
 * an upload still validating asks the server again later while the server says validating, and
 * ends once the server says uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentValidationWorkerTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    /** The test's own server, for the answers that the delayed validation gets. */
    private final TestSapiServer server = new TestSapiServer();

    @After
    public void release() {
        HeldWork.release();
        server.close();
    }

    @Test
    public void aBackedUpPhotoIsValidatingUntilTheAppAsksAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud.signIn(Store.USER, Store.PASSWORD);
        List<Long> validating = new CopyOnWriteArrayList<>();
        TransferEventBus<ItemInfo> transfers = TransferEventBus.Companion.getBus();
        // The bus hands a new subscriber its last event first, an earlier upload's: the events from now on count.
        transfers.getEvents().skip(transfers.getLastEvent() == null ? 0 : 1).filter(event -> event.getEventType() == TransferEvent.Type.VALIDATING)
                .subscribe(event -> validating.add(event.getItemInfo().itemId));
        // On Wi-Fi, the user shares a camera photo to the app, and the upload service sends it.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        DeviceMediaStore.install();
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, AndroidReceiveShare.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, DeviceMediaStore.insertCameraPicture(app, "IMG_0001.jpg", 1_600_000_000_000L));
        assertTrue(ScreenTestSupport.waitFor(Robolectric.buildActivity(AndroidReceiveShare.class, share).setup().get()::isFinishing));
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        Robolectric.buildService(UploadService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The stand-in answers the upload with "validating": the app shows the photo validating and
        // asks again, and the stand-in's "validated" ends it.
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        TestSapiServer.waitFor(() -> !validating.isEmpty() && MediaMetadataUtils.findAllItems("name", "IMG_0001.jpg", table).get(0)
                .getLong(table.getColumnIndex("upload_content_status")) == 2L);
        StorageRecord photo = MediaMetadataUtils.findAllItems("name", "IMG_0001.jpg", table).get(0);
        assertTrue(validating.contains(photo.getKey()));
        assertEquals(Long.valueOf(2L), photo.getLong(table.getColumnIndex("upload_content_status")));
        assertEquals(1, cloud.account().items(false).size());
    }

    @Test
    public void retriesWhileTheServerSaysValidatingAndSucceedsOnceDone() throws Exception {
        server.signIn();
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("media_type"), "picture");
        record.setString(table.getColumnIndex("guid"), "77");
        record.setLong(table.getColumnIndex("upload_content_status"), 4L);
        table.insert(record);
        long itemId = (Long) record.getKey();

        // As the upload's own validation hands the still-validating item on (SingleContentValidation).
        PlatformLocator.createContentValidationScheduler().onResult(2048);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ContentValidationWork").get();
        assertEquals(1, work.size());

        server.answers.put("/sapi/media?get-validation-status", "{\"data\":{\"ids\":[{\"id\":77,\"status\":\"V\"}]}}");
        assertEquals(ListenableWorker.Result.retry(), HeldWork.run(app, work.get(0)));
        server.answers.put("/sapi/media?get-validation-status", "{\"data\":{\"ids\":[{\"id\":77,\"status\":\"U\"}]}}");
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work.get(0)));
        StorageRecord validated = MediaMetadataUtils.findItem(itemId, table);
        assertEquals(Long.valueOf(2L), validated.getLong(table.getColumnIndex("upload_content_status")));
    }
}
