package com.gallavio.transfer.pending;

import java.util.List;

/**
 * Data access for pending downloads; the next-item queries differ only in the forced and
 * low-priority values they accept.
 */
public abstract  class PendingDownloadDao {

    @Deprecated
    protected abstract io.reactivex.Flowable<List<PendingDownload>> loadPendingDownloads();

    public io.reactivex.Flowable<List<PendingDownload>> getPendingDownloads() {
        return loadPendingDownloads()
                .distinctUntilChanged();
    }

    public abstract void insertAll(Iterable<PendingDownload> downloads);

    public abstract void insert(PendingDownload item);

    public abstract void update(PendingDownload downloads);

    public abstract void updateAll(Iterable<PendingDownload> downloads);

    public abstract void delete(PendingDownload download);

    public abstract PendingDownload findDownload(long itemId, int refreshableId);

    public abstract void deleteAll();

    public abstract PendingDownload queryDownload(Boolean[] forced, Boolean[] lowPriority);

    public PendingDownload nextDownloadAny() {
        // Accepts every combination of forced and low priority.
        Boolean[] forced = {true, false};
        Boolean[] lowPriority = {true, false};
        return queryDownload(forced, lowPriority);
    }

    /**
     * Only forced items are eligible.
     */
    public PendingDownload nextDownloadWifi() {
        Boolean[] lowPriority = {true, false};
        Boolean[] forced = {true};
        return queryDownload(forced, lowPriority);
    }

    /**
     * Excludes low-priority items, forced or not.
     */
    public PendingDownload nextDownloadLarge() {
        Boolean[] lowPriority = {false};
        Boolean[] forced = {true, false};
        return queryDownload(forced, lowPriority);
    }


    public abstract Integer countForegroundDownloads();

    public abstract Integer countBackgroundDownloads();

    /**
     * Throws if the count query returns null, through unboxing.
     */
    public boolean hasPendingDownloads() {
        Integer size = countForegroundDownloads();
        return size > 0;
    }


    public boolean hasPendingDownloadsCheck() {
        Integer size = countBackgroundDownloads();
        return size > 0;
    }

    public abstract void closeStore();

    public abstract void clearAll();
}
