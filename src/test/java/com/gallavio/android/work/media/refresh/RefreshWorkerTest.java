package com.gallavio.android.work.media.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.platform.PlatformLocator;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background refresh of a signed-in app, as a pull to refresh enqueues it: it asks the server for changes, asks Firebase for the push token after it, and ends in success. */
@RunWith(RobolectricTestRunner.class)
public class RefreshWorkerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void theRefreshOfASignedInAppSucceeds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        List<WorkInfo> before = WorkManager.getInstance(app).getWorkInfosByTag("SingleRefreshWork").get();
        PlatformLocator.getRefreshScheduler().onItemsToggled(false, Controller.getInstance().getContentStore().getActiveSourceIds());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("SingleRefreshWork").get();
        work.removeIf(info -> before.stream().anyMatch(earlier -> earlier.getId().equals(info.getId())));
        assertEquals(1, work.size());

        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work.get(0)));
        assertTrue(server.asked("/sapi/profile/changes?get"));
        // After the refresh the push token is asked of Firebase: offline there is none, and the
        // server is told so.
        assertTrue(server.requests.toString(), server.asked("/sapi/profile/device/token?save"));
        assertNull(Controller.getInstance().getConfiguration().getGcmToken());
    }
}
