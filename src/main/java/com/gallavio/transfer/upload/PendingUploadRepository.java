/*
 * Serves as the upload side of TransferRepository on top of PendingUploadDao. Writes, lookups and
 * flag resets pass straight through, and the DAO's Flowables become Observables with repeated
 * values dropped. observeTransferInfo turns each emitted queue list into a TransferPendingInfo by
 * making further blocking DAO calls on the io scheduler. One shared instance is created lazily
 * from the application context.
 */
package com.gallavio.transfer.upload;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;
import com.gallavio.transfer.TransferPendingInfo;
import com.gallavio.transfer.TransferRepository;

import app.db.SourceRegistry;

import io.reactivex.Observable;

import java.util.List;

public class PendingUploadRepository implements TransferRepository<PendingUpload>{
    private static PendingUploadRepository instance;
    private final PendingUploadDao pendingUploadDao;

    private PendingUploadRepository(Context context) {
        this.pendingUploadDao = AppDatabase.getInstance(context).pendingUploadDao();
    }

    /**
     * Returns ItemInfo.EMPTY when there is no next upload; otherwise pairs the upload's item id
     * with the source looked up by its refreshable id.
     */
    private ItemInfo getNextItemInfo() {
        ItemInfo res = ItemInfo.EMPTY;
        PendingUpload nextUpload = getNext();
        if (nextUpload != null) {
            SourceRegistry contentStore = Controller.getInstance().getContentStore();
            res = ItemInfo.of(nextUpload.getItemId(), contentStore.getSourceById(nextUpload.getRefreshableId()));
        }
        return res;
    }

    @Override
    public void reset() {
        // Clearing failed marks lets those rows pass queryNextUpload's is_failed = 0 filter again.
        pendingUploadDao.clearFailedUploads();
    }

    @Override
    public boolean hasWaitingItems() {
        // The email check runs only when no terms-not-accepted row is found.
        return pendingUploadDao.hasTermsNotAcceptedUploads() || pendingUploadDao.hasEmailNotSetUploads();
    }

    @Override
    public boolean hasStorageFullItems() {
        // True while any row is marked server-full, and clearStorageFullFlags
        // clears those marks.
        return pendingUploadDao.hasServerFullUploads();
    }

    @Override
    public void clearStorageFullFlags(){
        pendingUploadDao.clearServerFullUploads();
    }

    @Override
    public boolean hasPendingRetry(){
        return pendingUploadDao.hasFailedUploads();
    }

    @Override
    public void refresh() {
        // Clears both marks that hasWaitingItems checks, so right after this it returns false
        // until new marks are written.
        pendingUploadDao.clearEmailNotSetUploads();
        pendingUploadDao.clearTermsNotAcceptedUploads();
    }

    public void clearAll(){
        pendingUploadDao.clearUploads();
    }

    public void clear() {
        clearAll();
    }

    public Observable<Integer> observeCountBySource(int refreshableId){
        // Room re-runs the count after any table write, so a flag change that leaves 5 rows emits
        // 5 again; distinctUntilChanged lets only the first 5 through.
        return pendingUploadDao.observeCountBySource(refreshableId).toObservable().distinctUntilChanged();
    }

    public Observable<Integer> observeUploadCount(){
        return pendingUploadDao.observeUploadCount().toObservable().distinctUntilChanged();
    }

    public Observable<TransferPendingInfo<ItemInfo>> observeTransferInfo() {
        // observeOn moves createPendingInfo onto the io scheduler because it makes blocking DAO
        // calls for every emitted list.
        return pendingItems()
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::createPendingInfo);
    }

    private TransferPendingInfo<ItemInfo> createPendingInfo(List<PendingUpload> uploads) {
        // The size comes from the emitted list while the next item and flags are read afresh, so
        // they can reflect writes made after the list was emitted.
        return new TransferPendingInfo<>(
                uploads.size(),
                getNextItemInfo(),
                pendingUploadDao.hasServerFullUploads(),
                pendingUploadDao.hasFailedUploads(),
                pendingUploadDao.hasTermsNotAcceptedUploads(),
                pendingUploadDao.hasEmailNotSetUploads()
        );
    }

    /**
     * synchronized stops two threads from building two instances, and the application context
     * keeps the singleton from holding a shorter-lived context.
     */
    public static synchronized PendingUploadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PendingUploadRepository(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void update(PendingUpload pendingUpload) {
        pendingUploadDao.updateUpload(pendingUpload);
    }

    @Override
    public PendingUpload getNext() {
        return pendingUploadDao.findNextUpload();
    }

    @Override
    public PendingUpload getNextSmallItem() {
        return pendingUploadDao.findNextSmallUpload();
    }

    public PendingUpload getUploadForItem(long id, int sourceId) {
        return pendingUploadDao.findUploadForItem(id, sourceId);
    }

    @Override
    public PendingUpload getNextForcedItem() {
        return pendingUploadDao.findNextForcedUpload();
    }

    public boolean hasUploadForItem(long id, int sourceId) {
        return pendingUploadDao.findUploadForItem(id, sourceId) != null;
    }

    public void insertUpload(PendingUpload pendingUpload) {
        pendingUploadDao.insertUpload(pendingUpload);
    }

    public void deleteUploads(Iterable<PendingUpload> list) {
        pendingUploadDao.deleteUploads(list);
    }

    @Override
    public Observable<List<PendingUpload>> pendingItems() {
        return pendingUploadDao.getPendingUploads().toObservable();
    }

    @Override
    public void remove(PendingUpload pendingUpload) {
        pendingUploadDao.deleteUpload(pendingUpload);
    }

    public void insertUploads(Iterable<PendingUpload> pendingUploads) {
        pendingUploadDao.insertUploads(pendingUploads);
    }

    public void saveEntry(PendingUpload pendingUpload) {
        // saveEntry, startUploads and addPendingUploads all insert with INSERT OR REPLACE, so
        // re-queuing an item already present overwrites its flags, a failed mark included.
        insertUpload(pendingUpload);
    }

    /**
     * Queues the uploads; the transfer scheduler picks them up from the table.
     */
    public void startUploads(Iterable<PendingUpload> pendingUploads) {
        insertUploads(pendingUploads);
    }

    public void addPendingUploads(Iterable<PendingUpload> pendingUploads) {
        insertUploads(pendingUploads);
    }

    /**
     * Records that the items of the given uploads were deleted: their uploads leave the queue.
     */
    public void removeAll(Iterable<PendingUpload> deletedItems) {
        // Rows are matched only by item id and source id, so the passed objects need not carry
        // current flags.
        deleteUploads(deletedItems);
    }
}
