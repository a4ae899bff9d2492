/*
 * Checks that an ACTION_SEND share of a JPEG inserted into the shadow media store is imported. The
 * screen shows a toast and finishes on its own. The shared item then appears as the single row in
 * the table of source 2048.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Receiving a share: a picture that another app shares is imported into the gallery to be backed up, and the screen says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void sharedPictureIsImportedIntoTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        // The media store must be installed before a picture can be inserted and shared by its
        // Uri.
        DeviceMediaStore.install();
        Uri picture = DeviceMediaStore.insertCameraPicture(context, "IMG_0100.jpg", 1_600_000_000_000L);

        Intent share = new Intent(Intent.ACTION_SEND);
        // An explicit class means no intent resolution is needed, and Robolectric builds this
        // activity from the intent as it is.
        share.setClass(context, AndroidReceiveShare.class);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, picture);
        AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share).setup().get();

        // The import runs asynchronously, so the test polls until the screen finishes rather than
        // asserting at once.
        assertTrue(ScreenTestSupport.waitFor(screen::isFinishing));
        // The expected text is looked up by key from the core services, so the assertion follows
        // any change to that string.
        assertEquals(Controller.getInstance().getCoreServices().lookup("receive_share_items_queued"), ShadowToast.getTextOfLatestToast());
        RecordCursor items = Controller.getInstance().getContentStore().getSource(2048).getTable().query();
        // The cursor is closed in finally, so it is released even when the count assertion fails.
        try {
            assertEquals(1, items.getCount());
        } finally {
            items.close();
        }
    }
}
