package com.altarel.IMP.medialibrary.sql;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The media library's schema upgrades. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseSchemaTest {

    /** The 3 to 4 title cleanup keeps the item and saves it with its generated title cleared. */
    @Test
    public void titleCleanupKeepsTheItems() throws Exception {
        MediaLibrary.acquire(RuntimeEnvironment.getApplication());
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaItem item = new MediaItem();
            item.setTitle("IMG_1234");
            CountDownLatch saved = new CountDownLatch(1);
            library.saveEntity(item, (lib, error) -> saved.countDown());
            saved.await(10, TimeUnit.SECONDS);

            new DatabaseSchema().clearInvalidTitles();
            // The library runs its saves in order, so an empty delete behind the cleanup's saves tells when they are done.
            CountDownLatch done = new CountDownLatch(1);
            library.deleteEntities(new ArrayList<MediaItem>(), (lib, error) -> done.countDown());
            done.await(10, TimeUnit.SECONDS);

            List<?> items = library.executeBlockingQuery(new MediaQuery(0));
            assertEquals(1, items.size());
            assertEquals("", ((MediaItem) items.get(0)).getTitle());
        } finally {
            MediaLibrary.release();
        }
    }
}
