package com.gallavio.android.work.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.platform.PlatformLocator;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delayed content validation of an upload still validating: it asks the server again later while the server says validating, and ends once the server says uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ContentValidationWorkerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void retriesWhileTheServerSaysValidatingAndSucceedsOnceDone() throws Exception {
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
