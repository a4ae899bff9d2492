/*
 * Checks AssetCacheManager.prepare on two photo segments whose media items point at FileProvider
 * content URIs. One URI's file still exists; the other's file is deleted after its URI is made.
 * The singletons are started in a fixed order before the call and released in reverse order in
 * finally. The assertions follow prepare directly, so the completion callback must already have
 * run by the time prepare returns. The test expects three things: the callback receives only the
 * readable segment, that segment points at a 3-byte copy, and an error caused by
 * FileNotFoundException.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.ValidSdkKey;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.NetworkMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A story's photos that come as content URIs are copied into the asset cache before the story is composed. */
@RunWith(RobolectricTestRunner.class)
public class AssetCacheManagerTest {

    /** The file provider forgets the folders of an earlier test's application. */
    @Before
    public void forgetEarlierFolders() throws ReflectiveOperationException {
        // FileProvider keeps its path strategies in the static sCache map, keyed by authority.
        // Each Robolectric test has a new application, so an entry left from an earlier test would
        // resolve to that test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Writes 3 bytes, makes a content URI through the ".RTFileProvider" authority, and then, for
     * an unreadable photo, deletes the file, so the URI exists but its content cannot be opened.
     */
    private static Segment photo(Application app, String name, boolean readable) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".RTFileProvider", file);
        if (!readable) {
            file.delete();
        }
        return new PhotoSegment(MediaItem.fromProxy(new MediaItemProxy(name, name, uri, null, new Date(), null,
                new MediaTypeProxy(MediaType.PHOTO), null, 0, 800, 600, null)));
    }

    @Test
    public void aPhotoWhoseContentCannotBeReadFailsThePreparation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started in this order and released in reverse order below.
        ValidSdkKey.enter(app);
        NetworkMonitor.acquire(app);
        DeviceManager.start(app);
        AssetCacheManager.init(app);
        try {
            Segment kept = photo(app, "kept.jpg", true);
            Segment gone = photo(app, "gone.jpg", false);
            List<Segment> prepared = new ArrayList<>();
            Throwable[] error = new Throwable[1];
            AssetCacheManager.getInstance().prepare(Arrays.asList(kept, gone), HelixVideoTranscoder.Profile.ENHANCED, null,
                    (acm, segments, downloading, e) -> {
                        prepared.addAll(segments);
                        error[0] = e;
                    }, false);

            assertEquals(Collections.singletonList(kept), prepared);
            // The kept segment's URL now names a cached file of the same 3 bytes written by photo.
            assertEquals(3, new File(kept.getUrl().getPath()).length());
            // The segment that could not be read has its URL replaced with the image placeholder.
            assertEquals(Segment.IMAGE_PLACEHOLDER_URL, gone.getUrl());
            assertNotNull(error[0]);
            // The reported error wraps the FileNotFoundException from opening the deleted file's
            // URI.
            assertTrue(error[0].getCause() instanceof java.io.FileNotFoundException);
        } finally {
            AssetCacheManager.release();
            DeviceManager.release();
            NetworkMonitor.release();
            ValidSdkKey.leave();
        }
    }
}
