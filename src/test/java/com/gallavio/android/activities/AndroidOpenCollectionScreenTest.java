package com.gallavio.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening an item: the screen that a tap in the gallery starts pages through the gallery and shows the tapped picture. */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenCollectionScreenTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void showsTheTappedPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");
        Intent open = ScreenTestSupport.tapFirstGalleryItem(context, 2);

        AndroidOpenCollectionScreen screen = Robolectric.buildActivity(AndroidOpenCollectionScreen.class, open).setup().get();
        ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() != null);

        assertFalse(screen.isFinishing());
        assertNotNull(screen.getPreviewFragment());
        assertTrue(screen.getPreviewFragment() instanceof PictureSourceHolderFragment);
    }
}
