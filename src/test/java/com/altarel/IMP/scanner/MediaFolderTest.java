/*
 * Checks MediaFolder.reconcileFull against a real MediaLibrary. setUp installs the application,
 * the notification center and the library, and tearDown releases them in reverse order. A first
 * reconcile stores item "a". A second reconcile, for item "b", is cancelled from a library-change
 * observer and throws AbortedException. A third run with the same contents must leave exactly one
 * record of "b" for device "dev".
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A scanned root folder reconciled with the media library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaFolderTest {

    @Before
    public void setUp() {
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        MediaLibrary.acquire(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        MediaLibrary.release();
        NotificationCenter.release();
        AppSession.getInstance().setApplication(null);
    }

    /**
     * Uses one date for both insertion and last modification, so each item is fully described by
     * its persistent id and time.
     */
    private static MediaItem item(String pid, long modified) {
        MediaItem item = new MediaItem();
        item.setPersistentID(pid);
        item.setLibraryInsertionDate(new Date(modified));
        item.setLastModificationDate(new Date(modified));
        return item;
    }

    /** A full reconcile cancelled midway is done by the next one with the same contents. */
    @Test
    public void cancelledFullReconcileIsDoneNextTime() throws Exception {
        // "dev" is the device id that the final query looks the item up under.
        final MediaFolder folder = new MediaFolder("dev", RuntimeEnvironment.getApplication().getFilesDir());
        // reset comes before items are filled in, so each reconcile sees only the items put after
        // it.
        folder.reset();
        folder.items.put("a", item("a", 1000));
        folder.reconcileFull();

        folder.reset();
        folder.items.put("b", item("b", 2000));
        // Cancels the reconcile as soon as the library reports a change, which makes the second
        // run stop partway.
        NotificationObserver canceller = (name, parameter, source) -> folder.cancelReconcile();
        NotificationCenter.getInstance().addObserver(canceller, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        try {
            folder.reconcileFull();
            fail("not cancelled");
        } catch (AbortedException expected) {
        }
        // Removing the observer lets the third run finish.
        NotificationCenter.getInstance().removeObserver(canceller, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

        folder.reconcileFull();
        // Exactly one record: the cancelled run's work is neither lost nor stored twice.
        assertEquals(1, MediaLibrary.getInstance().countEntities(MediaQuery.forPersistentAndDeviceId("b", "dev")));
    }
}
