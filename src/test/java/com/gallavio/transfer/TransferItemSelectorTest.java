/*
 * Drives TransferItemSelector and TransferScheduler against a PendingUpload queue in an in-memory
 * Room database. The anonymous repository routes the four lookups and the update and remove calls
 * to PendingUploadDao and logs reset and refresh into calls. It throws on the members these tests
 * must not reach. Each test gets a fresh database from open().
 */
package com.gallavio.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.room.AppDatabase;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadDao;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which pending upload goes next on each network and transfer setting, and the scheduler's reset-then-refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferItemSelectorTest {

    private AppDatabase db;
    private PendingUploadDao dao;
    /**
     * A copy-on-write list, because the scheduler's callbacks may add to it from another thread
     * while the test thread reads it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Released by refresh, so that the scheduler test can wait for it.
     */
    private CountDownLatch refreshed = new CountDownLatch(1);

    /** The upload queue as the app's upload repository wires it: forced = allowed on mobile, small = not a large item. */
    private final TransferRepository<PendingUpload> repository = new TransferRepository<PendingUpload>() {
        // Throwing in these members makes any use of them by the selector or scheduler fail the
        // test.
        @Override public Observable<List<PendingUpload>> pendingItems() { throw new UnsupportedOperationException(); }
        @Override public void remove(PendingUpload p) { dao.deleteUpload(p); }
        @Override public PendingUpload getNextForcedItem() { return dao.findNextForcedUpload(); }
        @Override public void update(PendingUpload p) { dao.updateUpload(p); }
        @Override public void reset() { calls.add("reset"); }
        @Override public boolean hasWaitingItems() { throw new UnsupportedOperationException(); }
        @Override public boolean hasStorageFullItems() { throw new UnsupportedOperationException(); }
        @Override public void clearStorageFullFlags() { throw new UnsupportedOperationException(); }
        @Override public boolean hasPendingRetry() { throw new UnsupportedOperationException(); }
        @Override public PendingUpload getNext() { return dao.findNextUpload(); }
        @Override public PendingUpload getNextSmallItem() { return dao.findNextSmallUpload(); }
        @Override public void refresh() { calls.add("refresh"); refreshed.countDown(); }
    };

    @Before
    public void open() {
        // allowMainThreadQueries lets the DAO run on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.pendingUploadDao();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Every row shares refreshable id 2 and the media type picture, so only date, large and forced
     * tell the rows apart.
     */
    private static PendingUpload upload(long itemId, long date, boolean large, boolean forced) {
        PendingUpload u = new PendingUpload();
        u.setItemId(itemId);
        u.setRefreshableId(2);
        u.setMediaType("picture");
        u.setDate(date);
        u.setLargeItem(large);
        u.setForced(forced);
        return u;
    }

    /**
     * Builds a new selector for each call and returns the chosen item id, or -1 when selectNext
     * gives null.
     */
    private long next(NetworkStatus status, NetworkConstraint constraint) {
        @SuppressWarnings("unchecked")
        PendingUpload u = (PendingUpload) TransferItemSelector.forRepository(repository).selectNext(status, constraint);
        return u == null ? -1 : u.getItemId();
    }

    @Test
    public void mobileNetworksTakeOnlyWhatTheSettingAllows() {
        dao.insertUpload(upload(1, 300, true, false));   // large, newest
        dao.insertUpload(upload(2, 100, false, false));  // small

        // On wifi, item 1 wins although it is large, because it is newer (date 300 over 100).
        assertEquals(1, next(NetworkStatus.CONNECTED_WIFI, NetworkConstraint.WIFI_ONLY));
        assertEquals(1, next(NetworkStatus.CONNECTED_3G, NetworkConstraint.ANY));
        // Disconnected gives nothing, whatever the setting.
        assertEquals(-1, next(NetworkStatus.DISCONNECTED, NetworkConstraint.ANY));
        // wifi only: nothing on mobile unless forced, roaming counts as mobile
        assertEquals(-1, next(NetworkStatus.CONNECTED_3G, NetworkConstraint.WIFI_ONLY));
        assertEquals(-1, next(NetworkStatus.CONNECTED_ROAMING, NetworkConstraint.WIFI_ONLY));
        // large items wait for wifi, small ones go
        assertEquals(2, next(NetworkStatus.CONNECTED_3G, NetworkConstraint.WIFI_ONLY_LARGE_ITEMS));

        // once the small one is gone, a forced large item still goes on mobile
        dao.deleteUpload(dao.findUploadForItem(2, 2));
        // Only the large, unforced item 1 is left, so roaming gives nothing.
        assertEquals(-1, next(NetworkStatus.CONNECTED_ROAMING, NetworkConstraint.WIFI_ONLY_LARGE_ITEMS));
        // Inserting item 1 again with forced set replaces its row.
        dao.insertUpload(upload(1, 300, true, true));
        assertEquals(1, next(NetworkStatus.CONNECTED_ROAMING, NetworkConstraint.WIFI_ONLY_LARGE_ITEMS));
        // Forced lets the item go on mobile even under WIFI_ONLY.
        assertEquals(1, next(NetworkStatus.CONNECTED_3G, NetworkConstraint.WIFI_ONLY));
    }

    @Test
    public void schedulerResetsThenRefreshesUnlessCancelledFirst() throws Exception {
        // Disposed at once, this delayed run must never reset or refresh.
        Disposable cancelled = TransferScheduler.forRepository(repository).scheduleAfter(5, TimeUnit.SECONDS);
        cancelled.dispose();

        TransferScheduler.forRepository(repository).scheduleNow();
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        // The short wait gives any extra run time to add to calls before the exact check.
        Thread.sleep(100);
        // Reset must come before refresh, and each must run exactly once.
        assertEquals(List.of("reset", "refresh"), calls);
    }
}
