package com.gallavio.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.gallavio.android.ContentResolverHelperImpl;
import com.gallavio.android.media2.DeviceMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A picture taken into an import and then deleted from the device's gallery before it is read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalUriItemTest {

    @Test
    public void aPictureDeletedFromTheGalleryReadsAsEmptyInsteadOfFailing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceMediaStore.install();
        Uri uri = DeviceMediaStore.insertCameraPicture(context, "IMG_0001.jpg", 1_600_000_000_000L);
        LocalUriItem item = new LocalUriItem(uri, new ContentResolverHelperImpl(context));
        context.getContentResolver().delete(uri, null, null);

        // Empty and of size 0, the item fails the import's validation as any empty file does.
        assertEquals("", item.getName());
        assertEquals(0L, item.getSize());
        item.release();
    }
}
