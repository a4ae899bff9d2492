/*
 * Drives one full gallery refresh against the signed-in test server and checks that the listed
 * items land in the table of source 2048. The server is primed with three answers: the change
 * list, the timeline and the media listing, where one item has status "U" and the other "N". A
 * connected Wi-Fi network is then set on the shadowed ConnectivityManager and the network observer
 * is refreshed. After that, a RefreshWorker is built through WorkManager's default factory and its
 * doWork is called directly on the test thread. The test polls the table until the second item
 * shows up, and then asserts that both are there.
 */
package app.media;

import static org.junit.Assert.assertNotNull;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.gallavio.android.source.media.gallery.GalleryCloudTest;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.network.NetworkStatusObserver;

import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The gallery's records of the items that the server lists. */
@RunWith(RobolectricTestRunner.class)
public class ItemContentValuesMapperTest {

    /**
     * The rule supplies a server that is already signed in, together with its url() and an answers
     * map keyed by request path.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    /**
     * Builds one media entry in JSON; the id also gives the etag ("e41" for "41"), and the url
     * points back at this server's /files/ path for the name.
     */
    private String item(String id, String name, String status) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"size\":13,\"mediatype\":\"picture\",\"userid\":\"alice\","
                + "\"creationdate\":1600000000000,\"modificationdate\":1600000000000,\"etag\":\"e" + id + "\",\"status\":\"" + status + "\","
                + "\"url\":\"" + server.url() + "/files/" + name + "\"}";
    }

    /** An item whose content the server does not have yet ("N") is listed in the gallery as the uploaded one is. */
    @Test
    public void anItemNotYetUploadedIsStoredToo() {
        // Both ids, 41 and 42, appear in the change list, the timeline and the listing, so each
        // path of the refresh sees the same two items.
        server.answers.put("/sapi/profile/changes?get", "{\"responsetime\":1700000000000,\"data\":{\"picture\":{\"N\":[\"41\",\"42\"]}}}");
        server.answers.put("/sapi/media/timeline?get", "{\"data\":{\"periods\":[{\"ids\":[\"41\",\"42\"]}]}}");
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":["
                + item("41", "sea.jpg", "U") + "," + item("42", "hill.jpg", "N") + "]}}");

        // The network is set to connected before the refresh, and the observer is refreshed after
        // the shadow change so that it picks up the new state.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();

        // The gallery's refresh, as the refresh work that the app schedules runs it.
        Data data = new Data.Builder().putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", new int[] {2048}).build();
        // Runnable::run is the task executor, so any work handed to it runs inline on the calling
        // thread, and the run attempt count is 0.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                RuntimeEnvironment.getApplication(), RefreshWorker.class.getName(), params)).doWork();

        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        // The test waits for hill.jpg first, since records can be written after doWork returns,
        // and only then checks both names.
        TestSapiServer.waitFor(() -> GalleryCloudTest.find(table, "hill.jpg") != null);
        assertNotNull(GalleryCloudTest.find(table, "sea.jpg"));
        assertNotNull(GalleryCloudTest.find(table, "hill.jpg"));
    }
}
