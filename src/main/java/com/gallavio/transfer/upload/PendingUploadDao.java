package com.gallavio.transfer.upload;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.List;

/**
 * Storage contract for pending uploads; subclasses supply the queries and the class adds derived
 * helpers.
 */
public abstract class PendingUploadDao {

    // --------------------------------------------------
    // ---- Observe
    // --------------------------------------------------

    public io.reactivex.Flowable<List<PendingUpload>> getPendingUploads() {
        // Forwards the subclass stream through b() before handing it out.
        return loadAllUploads().distinctUntilChanged();
    }

    // --------------------------------------------------
    // ---- Create
    // --------------------------------------------------

    public PendingUpload createDefaultUpload() {
        // Both arrays hold TRUE and FALSE, so neither flag constrains which values
        // createUploadWithFlags may use.
        return createUploadWithFlags(new Boolean[]{TRUE, FALSE}, new Boolean[]{TRUE, FALSE});
    }

    public PendingUpload createUploadWithTrueFlag() {
        // Only the first flag is limited, here to TRUE; the second still allows both values.
        final Boolean[] firstValues = {TRUE};
        final Boolean[] secondValues = {TRUE, FALSE};
        return createUploadWithFlags(firstValues, secondValues);
    }

    public PendingUpload createUploadWithFalseFlag() {
        // Only the second flag is limited, here to FALSE.
        final Boolean[] firstValues = {TRUE, FALSE};
        final Boolean[] secondValues = {FALSE};
        return createUploadWithFlags(firstValues, secondValues);
    }

    /**
     * Each array lists the values its flag may take; callers here always pass one or two entries.
     */
    public abstract PendingUpload createUploadWithFlags(final Boolean[] _firstValues, final Boolean[] _secondValues);

    // --------------------------------------------------
    // ---- Insert
    // --------------------------------------------------

    public abstract void insertUpload(final PendingUpload _upload);

    public abstract void insertUploads(final Iterable<PendingUpload> _uploads);

    // --------------------------------------------------
    // ---- Load
    // --------------------------------------------------

    @Deprecated
    protected abstract io.reactivex.Flowable<List<PendingUpload>> loadAllUploads();

    // --------------------------------------------------
    // ---- Clear
    // --------------------------------------------------

    public abstract void clearUploads();

    // --------------------------------------------------
    // ---- Delete
    // --------------------------------------------------

    public abstract void deleteUpload(final PendingUpload _upload);

    public abstract void deleteUploads(final Iterable<PendingUpload> _uploads);

    // --------------------------------------------------
    // ---- Update
    // --------------------------------------------------

    public abstract void updateUpload(final PendingUpload _upload);

    // --------------------------------------------------
    // ---- Observe count
    // --------------------------------------------------

    public abstract io.reactivex.Flowable<Integer> observeCountByState(final int _requestedState);

    public abstract io.reactivex.Flowable<Integer> observeUploadCount();

    /**
     * Zero or fewer counted uploads means false; a null count from a subclass would throw on
     * unboxing.
     */
    public boolean hasFailedUploads() {
        return countFailedUploads() > 0;
    }

    public boolean hasForcedUploads() {
        return countForcedUploads() > 0;
    }

    public boolean hasServerFullUploads() {
        return countServerFullUploads() > 0;
    }

    public boolean hasPauseForcedUploads() {
        return countPauseForcedUploads() > 0;
    }

    /**
     * Returns a boxed Integer; the has* helpers unbox it, so implementations must not return null.
     */
    public abstract Integer countFailedUploads();

    public abstract Integer countForcedUploads();

    public abstract Integer countServerFullUploads();

    public abstract Integer countPauseForcedUploads();

    // --------------------------------------------------
    // ---- Find
    // --------------------------------------------------

    public abstract PendingUpload createUploadForItem(final long _itemId, final int _refreshableId);

    public abstract void clearFailedUploads();

    public abstract void clearForcedUploads();

    public abstract void clearServerFullUploads();

    public abstract void clearPauseForcedUploads();

}
