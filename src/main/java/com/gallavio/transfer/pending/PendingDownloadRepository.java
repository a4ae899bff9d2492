/*
 * Gives the transfer engine one shared view of the download queue in PendingDownload and passes
 * each call to the Room DAO. getInstance builds the single instance from the application context
 * on its first call; later calls ignore their argument. observeAll turns each list the DAO emits
 * into a TransferPendingInfo summary, running the extra lookups for the next item and the flag
 * checks on the io scheduler.
 */
package com.gallavio.transfer.pending;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;
import com.gallavio.transfer.TransferPendingInfo;
import com.gallavio.transfer.TransferRepository;

import app.db.SourceRegistry;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PendingDownloadRepository implements TransferRepository<PendingDownload> {

    private static PendingDownloadRepository instance;

    private final PendingDownloadDao dao;

    private final AppDatabase database;


    private PendingDownloadRepository(Context context) {
        this.database = AppDatabase.getInstance(context);
        this.dao = database.pendingDownloadDao();
    }


    @Override
    public void reset() {
        // Clears only the failed flags so those entries can be picked again; no row is removed.
        dao.clearFailed();
    }

    @Override
    public boolean hasStorageFullItems() {
        return dao.hasDeviceFullDownloads();
    }

    @Override
    public void clearStorageFullFlags() {
        dao.clearDeviceFull();
    }

    @Override
    public boolean hasPendingRetry() {
        return dao.hasFailedDownloads();
    }

    public void clearAll() {
        dao.clearAll();
    }

    public void clear() {
        // Same effect as clearAll: every row is deleted.
        clearAll();
    }

    public Observable<TransferPendingInfo<ItemInfo>> observeAll() {
        return pendingItems()
            .observeOn(Schedulers.io())
            .map(this::toSummary);
    }

    /**
     * synchronized so that two racing first calls still create a single instance.
     */
    public static synchronized PendingDownloadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PendingDownloadRepository(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void update(PendingDownload pending) {
        dao.update(pending);
    }

    @Override
    public PendingDownload getNext() {
        return dao.nextDownloadAny();
    }

    @Override
    public PendingDownload getNextSmallItem() {
        return dao.nextDownloadSmall();
    }

    public PendingDownload findById(long itemId, int sourceId) {
        return dao.findDownload(itemId, sourceId);
    }

    @Override
    public PendingDownload getNextForcedItem() {
        return dao.nextDownloadForced();
    }

    public boolean hasEntry(long itemId, int sourceId) {
        // True for any stored entry with this key, failed or device-full ones included.
        return dao.findDownload(itemId, sourceId) != null;
    }

    /**
     * Whether the item of the given source has its entry in the download queue.
     */
    public boolean isSynced(long itemId, int sourceId) {
        return hasEntry(itemId, sourceId);
    }

    public void saveEntry(PendingDownload download) {
        dao.insert(download);
    }

    @Override
    public Observable<List<PendingDownload>> pendingItems() {
        return dao.getPendingDownloads().toObservable();
    }

    @Override
    public void refresh() {
    }

    public void insertAll(Iterable<PendingDownload> items) {
        dao.insertAll(items);
    }

    /**
     * Queues the downloads: each is written over any entry with the same key.
     */
    public void enqueue(Iterable<PendingDownload> items) {
        insertAll(items);
    }

    private TransferPendingInfo<ItemInfo> toSummary(List<PendingDownload> pending) {
        // The count is the size of the whole list, failed and device-full entries included.
        return new TransferPendingInfo<>(pending.size(), buildSummaryStatus(), dao.hasDeviceFullDownloads(), dao.hasFailedDownloads(), false, false);
    }

    private ItemInfo buildSummaryStatus() {
        // The summary names the item that getNext would hand out next, or ItemInfo.EMPTY when
        // there is none.
        PendingDownload download = getNext();
        ItemInfo downloadInfo;
        if (download != null) {
            SourceRegistry sourceRegistry = Controller.getInstance().getContentStore();
            downloadInfo = ItemInfo.of(download.getItemId(), sourceRegistry.getSourceById(download.getRefreshableId()));
        } else {
            downloadInfo = ItemInfo.EMPTY;
        }
        return downloadInfo;
    }

    @Override
    public void remove(PendingDownload pending) {
        dao.delete(pending);
    }

    @Override
    public boolean hasWaitingItems() {
        return false;
    }

    public void deleteAll(Iterable<PendingDownload> items) {
        dao.deleteAll(items);
    }
}
