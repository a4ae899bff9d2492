/*
 * Builds PendingDownload rows for the queue from an item's StorageRecord. The three public
 * factories share createBase for the key, size class, date, media type and target directory, and
 * differ only in the priority flags they set: create marks an automatic entry, the other two a
 * manual one.
 */
package com.gallavio.transfer.pending;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;

public class PendingDownloadFactory {

    public static PendingDownload create(StorageRecord itemInfo, int sourceId, String forcedDirectory) {
        PendingDownload download = createBase(itemInfo, sourceId, forcedDirectory);
        download.setManual(false);
        download.setLowPriority(false);
        download.setForced(false);
        return download;
    }

    public static PendingDownload createForced(StorageRecord itemInfo, int sourceId, boolean forced, String forcedDirectory) {
        PendingDownload download = createBase(itemInfo, sourceId, forcedDirectory);
        download.setManual(true);
        download.setLowPriority(false);
        download.setForced(forced);
        return download;
    }

    public static PendingDownload createForcedFlagged(StorageRecord itemInfo, int sourceId, boolean forced, String forcedDirectory, boolean isPauseForced) {
        PendingDownload download = createBase(itemInfo, sourceId, forcedDirectory);
        download.setManual(true);
        download.setLowPriority(false);
        download.setForced(forced);
        download.setPauseForced(isPauseForced);
        return download;
    }

    private static PendingDownload createBase(StorageRecord itemInfo, int sourceId, String forcedDirectory) {
        PendingDownload download = new PendingDownload();
        // The record key must be a Long; any other key type throws ClassCastException.
        download.setItemId(((Long) itemInfo.getKey()).longValue());
        download.setRefreshableId(sourceId);
        download.setLargeItem(isLargeItem(itemInfo));
        download.setDate(readCreationDate(itemInfo));
        download.setMediaType(MediaMetadataUtils.getRawMediaType(itemInfo));
        // New entries start unfailed so that queryDownload, which skips failed rows, can pick
        // them.
        download.setFailed(false);
        download.setForcedDirectory(forcedDirectory);
        return download;
    }

    private static long readSize(StorageRecord itemInfo) {
        // A missing size field reads as 0.
        return itemInfo.getValue(itemInfo.getFieldIndex("size"), Long.valueOf(0L));
    }

    private static boolean isLargeItem(StorageRecord itemInfo) {
        // Strictly greater: with a threshold of 100, size 100 counts as small and 101 as large.
        return readSize(itemInfo) > getLargeItemThreshold();
    }

    private static long readCreationDate(StorageRecord itemInfo) {
        // Without a creation_date the current time is used, which ranks the item newest under
        // queryDownload's date DESC.
        return itemInfo.getValue(itemInfo.getFieldIndex("creation_date"), Long.valueOf(System.currentTimeMillis()));
    }

    private static long getLargeItemThreshold() {
        return Controller.getInstance().getCustomization().getLargeItemSizeThreshold();
    }
}
