/*
 * Checks that LabelAssigner.applyAndClose labels an item through background work and then closes
 * the screen. The test marks Wi-Fi as connected and refreshes the network observer. It scans one
 * picture, marks it uploaded with guid 1001 and stores an empty album. A stub LabelDetailView
 * supplies the album, the gallery, the item key (through getLabelId) and a plain activity.
 * Afterwards there must be exactly one add-items work, no remove-items work, and finish must have
 * been called.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkManager;

import app.db.SourceContext;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.source.media.gallery.GalleryCloudTest;
import com.gallavio.android.work.HeldWork;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelRemoveItemsWorker;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelDetailView;
import com.gallavio.network.NetworkStatusObserver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A label screen that applies its label to an item: the item is added to the label, and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class LabelAssignerTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void applyingTheLabelAddsTheItemToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is set as the active one, and refresh makes the observer read
        // that state before the label is applied.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        ScreenTestSupport.scanCameraPictures(app, "IMG_0001.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday");
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        // A bare activity, enough for getActivity2 to return a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Long item = (Long) GalleryCloudTest.find(gallery.getTable(), "IMG_0001.jpg").getKey();
        // A one-element array lets the anonymous view record the finish call from inside its
        // method.
        boolean[] finished = new boolean[1];

        new LabelAssigner(new LabelDetailView() {
            public Label getLabel() { return album; }
            public SourceContext getContentMetadata() { return gallery; }
            public void finish() { finished[0] = true; }
            // applyAndClose takes the item to label from getLabelId
            public Long getLabelId() { return item; }
            public Activity getActivity2() { return activity; }
            // No screen id is given; the test relies on applyAndClose working with null here.
            public Controller.ScreenID getScreenId() { return null; }
        }).applyAndClose();

        // Work is counted by the tag equal to each worker's class name: the add-items work must be
        // enqueued once and the remove-items work not at all.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(LabelAddItemsWorker.class.getName()).get().size());
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag(LabelRemoveItemsWorker.class.getName()).get().size());
        assertTrue(finished[0]);
    }
}
