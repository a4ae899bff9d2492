/*
 * Mutable record of one queued upload: item and source ids, a date, a media type and boolean flags
 * that mark how the upload is handled or why it is held back. Every field starts at its default
 * and is filled in through setters. equals and hashCode cover all thirteen fields, so two records
 * match only when every id, flag and the media type agree, and changing any field while the object
 * sits in a hash-based collection changes its hash. The device-full accessors required by
 * PendingTransfer read and write the same flag as the server-full ones.
 */
package com.gallavio.transfer.upload;

import com.gallavio.transfer.PendingTransfer;

public class PendingUpload implements PendingTransfer {

    /**
     * PendingUploadDao.findUploadForItem takes this value together with itemId.
     */
    private int refreshableId;
    private long itemId;
    private long date;
    private String mediaType;
    private boolean manual;
    /**
     * PendingUploadDao.findNextForcedUpload passes only TRUE as the allowed forced value.
     */
    private boolean forced;
    /**
     * PendingUploadDao.findNextSmallUpload passes only FALSE as the allowed large-item value.
     */
    private boolean largeItem;
    private boolean lowPriority;
    private boolean failed;
    /**
     * Also backs isDeviceFull and setDeviceFull, so both views always agree.
     */
    private boolean serverFull;
    private boolean pauseForced;
    private boolean mandatoryEmailNotSet;
    private boolean termsAndConditionNotAccepted;

    /**
     * Leaves ids and date at zero, mediaType null and every flag false until the setters run.
     */
    public PendingUpload() {
    }

    public void setRefreshableId(final int _refreshableId) {
        this.refreshableId = _refreshableId;
    }

    public void setItemId(final long _itemId) {
        this.itemId = _itemId;
    }

    @Override
    public void setFailed(final boolean _failed) {
        this.failed = _failed;
    }

    @Override
    public void setEmailNotSet(final boolean _mandatoryEmailNotSet) {
        this.mandatoryEmailNotSet = _mandatoryEmailNotSet;
    }

    public void setForced(final boolean _forced) {
        this.forced = _forced;
    }

    @Override
    public boolean equals(final Object _o) {
        if (this == _o) {
            return true;
        }
        // Requires the exact class, so an instance of a subclass never equals a PendingUpload even
        // when every field matches.
        if (_o == null || PendingUpload.class != _o.getClass()) {
            return false;
        }

        final PendingUpload that = (PendingUpload) _o;

        if (itemId != that.itemId) {
            return false;
        }
        if (refreshableId != that.refreshableId) {
            return false;
        }
        if (date != that.date) {
            return false;
        }
        if (manual != that.manual) {
            return false;
        }
        if (forced != that.forced) {
            return false;
        }
        if (largeItem != that.largeItem) {
            return false;
        }
        if (lowPriority != that.lowPriority) {
            return false;
        }
        if (failed != that.failed) {
            return false;
        }
        if (serverFull != that.serverFull) {
            return false;
        }
        if (pauseForced != that.pauseForced) {
            return false;
        }
        if (mandatoryEmailNotSet != that.mandatoryEmailNotSet) {
            return false;
        }
        if (termsAndConditionNotAccepted != that.termsAndConditionNotAccepted) {
            return false;
        }
        // mediaType may be null, and two null media types count as equal.
        return mediaType != null ? mediaType.equals(that.mediaType) : that.mediaType == null;
    }

    public long getDate() {
        return date;
    }

    public long getItemId() {
        return itemId;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit itemId into an int by XORing its high and low halves; e.g. itemId (1L
        // << 32) | 5 has high half 1 and low half 5, giving 1 ^ 5 = 4.
        int result = (int) (itemId ^ (itemId >>> 32));
        // Each further field is mixed in with multiplier 31 in a fixed order, booleans as 1 or 0
        // and a null mediaType as 0, so objects equal under equals always get equal hashes.
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (manual ? 1 : 0);
        result = 31 * result + (forced ? 1 : 0);
        result = 31 * result + (largeItem ? 1 : 0);
        result = 31 * result + (lowPriority ? 1 : 0);
        result = 31 * result + (failed ? 1 : 0);
        result = 31 * result + (serverFull ? 1 : 0);
        result = 31 * result + (pauseForced ? 1 : 0);
        result = 31 * result + (mandatoryEmailNotSet ? 1 : 0);
        result = 31 * result + (termsAndConditionNotAccepted ? 1 : 0);
        return result;
    }

    public int getRefreshableId() {
        return refreshableId;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isLargeItem() {
        return largeItem;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isManual() {
        return manual;
    }

    public boolean isServerFull() {
        return serverFull;
    }

    @Override
    public String toString() {
        // Uses the is-prefixed names for the flags, which differ from some field names, e.g.
        // isMandatoryEmailNotSet for mandatoryEmailNotSet.
        return "PendingUpload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", isManual=" + manual +
                ", isForced=" + forced +
                ", isLargeItem=" + largeItem +
                ", isLowPriority=" + lowPriority +
                ", isFailed=" + failed +
                ", isServerFull=" + serverFull +
                ", isPauseForced=" + pauseForced +
                ", isMandatoryEmailNotSet=" + mandatoryEmailNotSet +
                ", isTermsAndConditionNotAccepted=" + termsAndConditionNotAccepted +
                '}';
    }

    public void setDate(final long _date) {
        this.date = _date;
    }

    @Override
    public boolean isForced() {
        return forced;
    }

    @Override
    public boolean isPauseForced() {
        return pauseForced;
    }

    @Override
    public boolean isTermsNotAccepted() {
        return termsAndConditionNotAccepted;
    }

    @Override
    public boolean isEmailNotSet() {
        return mandatoryEmailNotSet;
    }

    public void setPauseForced(final boolean _pauseForced) {
        this.pauseForced = _pauseForced;
    }

    public void setLargeItem(final boolean _largeItem) {
        this.largeItem = _largeItem;
    }

    public void setLowPriority(final boolean _lowPriority) {
        this.lowPriority = _lowPriority;
    }

    public void setManual(final boolean _manual) {
        this.manual = _manual;
    }

    public void setServerFull(final boolean _serverFull) {
        this.serverFull = _serverFull;
    }

    public void setMediaType(final String _mediaType) {
        this.mediaType = _mediaType;
    }

    /**
     * Writes serverFull, so a later setServerFull overwrites it and the reverse.
     */
    @Override
    public void setDeviceFull(final boolean _deviceFull) {
        setServerFull(_deviceFull);
    }

    @Override
    public boolean isDeviceFull() {
        return isServerFull();
    }

    @Override
    public void setTermsNotAccepted(final boolean _termsNotAccepted) {
        this.termsAndConditionNotAccepted = _termsNotAccepted;
    }
}
