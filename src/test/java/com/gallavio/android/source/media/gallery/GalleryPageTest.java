package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.ScreenTestSupport;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery page of the main screen: a signed-in user sees the pictures that the media scan found on the device, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void mainScreenListsTheScannedPicturesAndATapOpensOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");

        Intent open = ScreenTestSupport.tapFirstGalleryItem(context, 2);

        assertNotNull(open);
        assertEquals(AndroidOpenCollectionScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(2048, open.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
    }
}
