/*
 * Builds PendingUpload rows from a StorageRecord for queuing. buildUpload rejects oversize items,
 * copies the record id, source id, creation date and media type, and sets the large-item flag by
 * comparing the size with the configured limit. It starts the failed, email-not-set and
 * terms-not-accepted flags at false. Each public method then sets the manual, low-priority, forced
 * and pause-forced flags. create passes its flag on to createForcedUpload.
 */
package com.gallavio.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;

public class PendingUploadFactory {

    // normal priority
    public static PendingUpload createPendingUpload(StorageRecord item, int refreshableId)
            throws ItemIsOversizeException {
        PendingUpload pendingUpload = buildUpload(item, refreshableId);

        pendingUpload.setManual(false);
        pendingUpload.setLowPriority(false);
        pendingUpload.setForced(false);
        pendingUpload.setPauseForced(false);

        return pendingUpload;
    }

    // fills the fields shared by every kind of upload
    private static PendingUpload buildUpload(StorageRecord item,
                                             int refreshableId) throws ItemIsOversizeException {
        // The oversize check comes first, so an oversize record throws before any PendingUpload is
        // built.
        checkNotOversize(item);

        PendingUpload pendingUpload = new PendingUpload();
        pendingUpload.setItemId((long) item.getId());
        pendingUpload.setRefreshableId(refreshableId);
        // Large means strictly above the limit: with a limit of 100, size 100 is not large and 101
        // is.
        pendingUpload.setLargeItem(isLargeItem(item));
        pendingUpload.setDate(getCreationDate(item));
        pendingUpload.setMediaType(MediaMetadataUtils.getRawMediaType(item));
        pendingUpload.setFailed(false);
        pendingUpload.setEmailNotSet(false);
        pendingUpload.setTermsNotAccepted(false);

        return pendingUpload;
    }

    // low priority
    public static PendingUpload createLowPriorityUpload(StorageRecord item, int refreshableId)
            throws ItemIsOversizeException {
        PendingUpload pendingUpload = buildUpload(item, refreshableId);

        pendingUpload.setManual(false);
        // Only the low-priority flag differs from createPendingUpload; queryNextUpload ranks such
        // rows after others that tie on pause-forced and manual.
        pendingUpload.setLowPriority(true);
        pendingUpload.setForced(false);
        pendingUpload.setPauseForced(false);

        return pendingUpload;
    }

    private static void checkNotOversize(StorageRecord item)
            throws ItemIsOversizeException {
        if (MediaMetadataUtils.isTooLarge(item)) {
            throw new ItemIsOversizeException();
        }
    }

    //forced
    public static PendingUpload createForcedUpload(StorageRecord item, int refreshableId, boolean isEmailNotSet)
            throws ItemIsOversizeException {
        PendingUpload pendingUpload = buildUpload(item, refreshableId);

        // Marked manual, which queryNextUpload ranks ahead of non-manual rows; the forced flag is
        // taken from the third argument as given.
        pendingUpload.setManual(true);
        pendingUpload.setLowPriority(false);
        pendingUpload.setForced(isEmailNotSet);
        pendingUpload.setPauseForced(false);

        return pendingUpload;
    }

    // a manual upload asked for by the user; the flag marks it forced
    public static PendingUpload create(StorageRecord item, int refreshableId, boolean forced)
            throws ItemIsOversizeException {
        return createForcedUpload(item, refreshableId, forced);
    }

    private static long getSize(StorageRecord item) {
        // A record with no size field counts as size 0, which isLargeItem then compares with the
        // limit.
        int sizeValue = item.getFieldIndex("size");
        return item.getLongOrDefault(sizeValue, 0L);
    }

    private static long getCreationDate(StorageRecord item) {
        int creationDateValue = item.getFieldIndex("creation_date");
        // A missing creation_date falls back to the current time, so such items rank as newest
        // under queryNextUpload's date DESC.
        return item.getLongOrDefault(creationDateValue, System.currentTimeMillis());
    }

    private static boolean isLargeItem(StorageRecord item) {
        return getSize(item) > getLargeItemThreshold();
    }

    private static long getLargeItemThreshold() {
        // The limit is fetched from the controller on each call rather than stored here.
        return Controller.getInstance().getCustomization().getLargeItemSizeLimit();
    }
}
