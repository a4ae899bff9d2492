/*
 * Abstract data access for pending downloads. Subclasses supply the storage operations, and this
 * class builds shared helpers on top of them. The three next-item helpers all call queryDownload
 * with arrays of accepted forced and large-item values, and the has-helpers turn counts into yes
 * or no answers.
 */
package com.gallavio.transfer.pending;

import java.util.List;

public abstract  class PendingDownloadDao {

    @Deprecated
    protected abstract io.reactivex.Flowable<List<PendingDownload>> loadPendingDownloads();

    /**
     * Consecutive equal lists are dropped; list equality goes element by element through
     * PendingDownload.equals, so a change to a single flag still gets through.
     */
    public io.reactivex.Flowable<List<PendingDownload>> getPendingDownloads() {
        return loadPendingDownloads()
                .distinctUntilChanged();
    }

    public abstract void deleteAll(Iterable<PendingDownload> downloads);

    public abstract void delete(PendingDownload item);

    public abstract void insert(PendingDownload download);

    public abstract void insertAll(Iterable<PendingDownload> downloads);

    public abstract void update(PendingDownload download);

    public abstract PendingDownload findDownload(long itemId, int refreshableId);

    public abstract void clearDeviceFull();

    /**
     * Each array lists the flag values to accept, as the helpers below pass them.
     */
    public abstract PendingDownload queryDownload(Boolean[] forced, Boolean[] largeItem);

    public PendingDownload nextDownloadAny() {
        // Accepts every combination of forced and large item.
        Boolean[] forced = {true, false};
        Boolean[] largeItem = {true, false};
        return queryDownload(forced, largeItem);
    }

    /**
     * Accepts forced entries only, whether large or not.
     */
    public PendingDownload nextDownloadForced() {
        Boolean[] largeItem = {true, false};
        Boolean[] forced = {true};
        return queryDownload(forced, largeItem);
    }

    /**
     * Excludes large items, forced or not.
     */
    public PendingDownload nextDownloadSmall() {
        Boolean[] largeItem = {false};
        Boolean[] forced = {true, false};
        return queryDownload(forced, largeItem);
    }


    public abstract Integer countDeviceFullDownloads();

    public abstract Integer countFailedDownloads();

    /**
     * True for a count of one or more.
     */
    public boolean hasDeviceFullDownloads() {
        Integer size = countDeviceFullDownloads();
        return size > 0;
    }


    public boolean hasFailedDownloads() {
        Integer size = countFailedDownloads();
        return size > 0;
    }

    public abstract void clearFailed();

    public abstract void clearAll();
}
