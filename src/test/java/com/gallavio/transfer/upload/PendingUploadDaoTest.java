/*
 * Exercises PendingUploadDao's queue queries on an in-memory Room database that is rebuilt before
 * each test. It covers the order in which findNextUpload picks rows, the flags that hold rows back
 * and the calls that clear them, and the small and forced lookups used on mobile. Rows are keyed
 * by item id and refreshable id, which upload() always sets to 2.
 */
package com.gallavio.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;

import com.gallavio.room.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The upload queue: which pending upload goes next, which are held back, and how failed ones come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PendingUploadDaoTest {

    private AppDatabase db;
    private PendingUploadDao dao;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.pendingUploadDao();
    }

    @After
    public void close() {
        db.close();
    }

    private static PendingUpload upload(long itemId, String mediaType, long date) {
        PendingUpload u = new PendingUpload();
        u.setItemId(itemId);
        u.setRefreshableId(2);
        u.setMediaType(mediaType);
        u.setDate(date);
        return u;
    }

    /**
     * -1 stands for an empty result.
     */
    private long next() {
        PendingUpload u = dao.findNextUpload();
        return u == null ? -1 : u.getItemId();
    }

    @Test
    public void nextUploadIsPauseForcedThenManualThenPicturesNewestFirst() {
        dao.insertUpload(upload(1, "video", 300));
        dao.insertUpload(upload(2, "picture", 100));
        dao.insertUpload(upload(3, "picture", 200));
        PendingUpload manual = upload(4, "file", 50);
        manual.setManual(true);
        dao.insertUpload(manual);
        PendingUpload pauseForced = upload(5, "video", 10);
        pauseForced.setPauseForced(true);
        dao.insertUpload(pauseForced);

        // Traced: pause-forced 5 comes first though it is oldest (date 10), then manual 4, then
        // pictures newest first, 3 (200) before 2 (100), and video 1 comes last though it is
        // newest (300).
        long[] order = {5, 4, 3, 2, 1};
        for (long expected : order) {
            assertEquals(expected, next());
            // Each pick is deleted so that the next call sees the rest.
            dao.deleteUpload(dao.findUploadForItem(expected, 2));
        }
        assertNull(dao.findNextUpload());
    }

    @Test
    public void heldBackUploadsAreSkippedUntilCleared() {
        PendingUpload failed = upload(1, "picture", 100);
        failed.setFailed(true);
        dao.insertUpload(failed);
        PendingUpload noEmail = upload(2, "picture", 100);
        noEmail.setEmailNotSet(true);
        dao.insertUpload(noEmail);
        PendingUpload noTerms = upload(3, "picture", 200);
        noTerms.setTermsNotAccepted(true);
        dao.insertUpload(noTerms);

        // With every row flagged, nothing is next.
        assertNull(dao.findNextUpload());
        assertTrue(dao.hasFailedUploads());
        assertTrue(dao.hasEmailNotSetUploads());
        assertTrue(dao.hasTermsNotAcceptedUploads());

        dao.clearFailedUploads();
        assertFalse(dao.hasFailedUploads());
        // Clearing the failed flag brings item 1 back, while 2 and 3 are still held.
        assertEquals(1, next());
        dao.clearEmailNotSetUploads();
        dao.clearTermsNotAcceptedUploads();
        assertFalse(dao.hasEmailNotSetUploads());
        assertFalse(dao.hasTermsNotAcceptedUploads());
        // Deletion matches on the key only: this row's null media type and date 0 differ from the
        // stored row.
        dao.deleteUpload(upload(1, null, 0));
        // Of the freed items 2 and 3, the newer picture 3 (date 200) goes first.
        assertEquals(3, next());
    }

    @Test
    public void mobileNetworkPicksSmallOrForcedItemsAndRequeueReplaces() {
        PendingUpload large = upload(1, "video", 500);
        large.setLargeItem(true);
        dao.insertUpload(large);
        dao.insertUpload(upload(2, "video", 100));

        // The small lookup skips large item 1 and returns item 2, although item 2 is older.
        assertEquals(2, dao.findNextSmallUpload().getItemId());
        // No row is forced yet.
        assertNull(dao.findNextForcedUpload());

        large.setForced(true);
        // This insert has the same item and refreshable id, so it overwrites the stored row.
        dao.insertUpload(large);
        assertEquals(1, dao.findNextForcedUpload().getItemId());
        // queued again under the same key: the row is replaced, not duplicated or refused
        assertTrue(dao.findUploadForItem(1, 2).isForced());
        // The lookup needs both ids: item 1 exists only under refreshable id 2.
        assertNull(dao.findUploadForItem(1, 3));
    }
}
