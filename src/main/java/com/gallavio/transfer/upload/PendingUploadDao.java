/*
 * Storage contract for queued PendingUpload records: subclasses supply every query, insert,
 * update, delete and count, and the concrete methods here only choose arguments or convert
 * results. All three next-upload finders go through queryNextUpload, each fixing which forced and
 * large-item values are allowed. Observers get the whole list from loadAllUploads via
 * getPendingUploads; since PendingUpload equality covers every field, a re-emitted list with any
 * field changed still reaches them. The has checks turn the matching count into a boolean.
 */
package com.gallavio.transfer.upload;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.List;

public abstract class PendingUploadDao {

    // --------------------------------------------------
    // ---- Observe
    // --------------------------------------------------

    public io.reactivex.Flowable<List<PendingUpload>> getPendingUploads() {
        // Forwards the subclass stream through distinctUntilChanged() before handing it out.
        return loadAllUploads().distinctUntilChanged();
    }

    // --------------------------------------------------
    // ---- Find next
    // --------------------------------------------------

    public PendingUpload findNextUpload() {
        // Both arrays hold TRUE and FALSE, so neither is_forced nor is_large_item constrains which
        // values queryNextUpload may use.
        return queryNextUpload(new Boolean[]{TRUE, FALSE}, new Boolean[]{TRUE, FALSE});
    }

    /**
     * Both arrays must be non-empty for a value to pass, so the forced finder and the small finder
     * each narrow exactly one column.
     */
    public PendingUpload findNextForcedUpload() {
        // Only is_forced is limited, here to TRUE; is_large_item still allows both values.
        final Boolean[] forcedValues = {TRUE};
        final Boolean[] largeItemValues = {TRUE, FALSE};
        return queryNextUpload(forcedValues, largeItemValues);
    }

    public PendingUpload findNextSmallUpload() {
        // Only is_large_item is limited, here to FALSE.
        final Boolean[] forcedValues = {TRUE, FALSE};
        final Boolean[] largeItemValues = {FALSE};
        return queryNextUpload(forcedValues, largeItemValues);
    }

    /**
     * The three finders above always pass arrays holding one or both of TRUE and FALSE, never an
     * empty array or null.
     */
    public abstract PendingUpload queryNextUpload(final Boolean[] _forcedValues, final Boolean[] _largeItemValues);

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

    public abstract io.reactivex.Flowable<Integer> observeCountBySource(final int _refreshableId);

    public abstract io.reactivex.Flowable<Integer> observeUploadCount();

    /**
     * Unboxes the Integer from countFailedUploads, so a null count throws NullPointerException;
     * any count of one or more gives true and zero gives false.
     */
    public boolean hasFailedUploads() {
        return countFailedUploads() > 0;
    }

    /**
     * Same rule as hasFailedUploads, applied to countEmailNotSetUploads.
     */
    public boolean hasEmailNotSetUploads() {
        return countEmailNotSetUploads() > 0;
    }

    /**
     * Same rule as hasFailedUploads, applied to countServerFullUploads.
     */
    public boolean hasServerFullUploads() {
        return countServerFullUploads() > 0;
    }

    /**
     * Same rule as hasFailedUploads, applied to countTermsNotAcceptedUploads.
     */
    public boolean hasTermsNotAcceptedUploads() {
        return countTermsNotAcceptedUploads() > 0;
    }

    /**
     * Returns a boxed Integer, which the has methods above unbox when comparing with zero.
     */
    public abstract Integer countFailedUploads();

    public abstract Integer countEmailNotSetUploads();

    public abstract Integer countServerFullUploads();

    public abstract Integer countTermsNotAcceptedUploads();

    // --------------------------------------------------
    // ---- Find
    // --------------------------------------------------

    public abstract PendingUpload findUploadForItem(final long _itemId, final int _refreshableId);

    public abstract void clearFailedUploads();

    public abstract void clearEmailNotSetUploads();

    public abstract void clearServerFullUploads();

    public abstract void clearTermsNotAcceptedUploads();

}
