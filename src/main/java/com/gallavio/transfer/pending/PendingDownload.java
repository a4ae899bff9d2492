/*
 * A mutable pending-download entry that implements PendingTransfer. It holds plain fields with
 * accessors, value equality over all twelve fields, and a matching hash code and string form. The
 * device-full, failed, forced and pause-forced parts of the interface are backed by fields; the
 * terms and email parts are not.
 */
package com.gallavio.transfer.pending;

import com.gallavio.transfer.PendingTransfer;

public class PendingDownload implements PendingTransfer {

    private long itemId;

    private int refreshableId;

    private long date;

    private String mediaType;

    private String forcedDirectory;

    private boolean isManual;

    private boolean isForced;

    /**
     * nextDownloadSmall in PendingDownloadDao asks queryDownload only for entries where this flag
     * is false.
     */
    private boolean isLargeItem;

    private boolean isLowPriority;

    private boolean isFailed;

    private boolean isDeviceFull;

    /**
     * When this is true and the entry is selected, TransferService2 starts transfers even while
     * Paused, on blocked roaming or on low battery.
     */
    private boolean isPauseForced;

    public void setRefreshableId(int refrId) {
        refreshableId = refrId;
    }

    public void setItemId(long id) {
        itemId = id;
    }

    @Override
    public void setFailed(boolean result) {
        isFailed = result;
    }

    public void setForced(boolean force) {
        isForced = force;
    }

    /**
     * Every field takes part, flags included, so setting a flag changes both equality and hash. An
     * entry used as a hash key must not be mutated while stored, and PendingDownloadDao's
     * distinctUntilChanged still lets through a list that differs only in one flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match rather than instanceof, so a subclass instance never equals a
        // PendingDownload.
        if (o == null || PendingDownload.class != o.getClass()) return false;

        PendingDownload that = (PendingDownload) o;

        if (itemId != that.itemId) return false;
        if (refreshableId != that.refreshableId) return false;
        if (date != that.date) return false;
        if (isManual != that.isManual) return false;
        if (isForced != that.isForced) return false;
        if (isLargeItem != that.isLargeItem) return false;
        if (isLowPriority != that.isLowPriority) return false;
        if (isFailed != that.isFailed) return false;
        if (isDeviceFull != that.isDeviceFull) return false;
        if (isPauseForced != that.isPauseForced) return false;
        // Two null media types count as equal, and a null never equals a non-null value.
        if (mediaType != null ? !mediaType.equals(that.mediaType) : that.mediaType != null) return false;
        return forcedDirectory != null ? forcedDirectory.equals(that.forcedDirectory) : that.forcedDirectory == null;

    }

    public long getDate() {
        return date;
    }

    public String getForcedDirectory() {
        return forcedDirectory;
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * Uses the same fields as equals. Each long is folded by XORing its high half into its low
     * half, for example itemId 0x100000002 gives 2 ^ 1 = 3, and each boolean adds 1 or 0 after the
     * running value is multiplied by 31.
     */
    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (forcedDirectory != null ? forcedDirectory.hashCode() : 0);
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isDeviceFull ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        return result;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getRefreshableId() {
        return refreshableId;
    }

    public boolean isDeviceFullFlag() {
        return isDeviceFull;
    }

    /**
     * isDeviceFull and isDeviceFullFlag read the same field, and setDeviceFull and
     * setDeviceFullFlag write it.
     */
    @Override
    public boolean isDeviceFull() {
        return isDeviceFullFlag();
    }

    public boolean isFailedFlag() {
        return isFailed;
    }

    public boolean isLargeItemFlag() {
        return isLargeItem;
    }

    public boolean isLowPriorityFlag() {
        return isLowPriority;
    }

    public boolean isManualFlag() {
        return isManual;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PendingDownload{");
        sb.append("itemId=").append(itemId);
        sb.append(", refreshableId=").append(refreshableId);
        sb.append(", date=").append(date);
        sb.append(", mediaType='").append(mediaType).append('\'');
        sb.append(", forcedDirectory='").append(forcedDirectory).append('\'');
        sb.append(", isManual=").append(isManual);
        sb.append(", isForced=").append(isForced);
        sb.append(", isLargeItem=").append(isLargeItem);
        sb.append(", isLowPriority=").append(isLowPriority);
        sb.append(", isFailed=").append(isFailed);
        sb.append(", isDeviceFull=").append(isDeviceFull);
        sb.append(", isPauseForced=").append(isPauseForced);
        sb.append('}');
        return sb.toString();
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean isPauseForced() {
        return isPauseForced;
    }

    public void setDeviceFullFlag(boolean deviceFull) {
        isDeviceFull = deviceFull;
    }

    public void setPauseForced(boolean pauseForced) {
        isPauseForced = pauseForced;
    }

    public void setLargeItem(boolean largeItem) {
        isLargeItem = largeItem;
    }

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public void setForcedDirectory(String forcedDir) {
        forcedDirectory = forcedDir;
    }

    @Override
    public boolean isForced() {
        return isForced;
    }


    /**
     * Does nothing, so a download keeps no terms flag.
     */
    @Override
    public void setTermsNotAccepted(boolean termsNotAccepted) {

    }

    @Override
    public void setDeviceFull(boolean deviceFull) {
        setDeviceFullFlag(deviceFull);
    }

    /**
     * Because this stays false, each TERMS_AND_CONDITION_NOT_ACCEPTED result makes TransferRunner
     * call the setter and repository.update again, and then stop.
     */
    @Override
    public boolean isTermsNotAccepted() {
        return false;
    }

    @Override
    public void setEmailNotSet(boolean emailNotSet) {

    }

    /**
     * Stays false, so each MANDATORY_EMAIL_NOT_SET result repeats the setter call and
     * repository.update in TransferRunner before it stops.
     */
    @Override
    public boolean isEmailNotSet() {
        return false;
    }
}
