/*
 * Holds one snapshot of storage figures: the total quota, the bytes used, the soft-deleted size
 * and an unlimited flag. QuotaHandler builds it either from server responses or from the saved
 * configuration, and QuotaNotifier derives the remaining space from it. Equality and the hash code
 * cover all four fields.
 */
package com.gallavio.client.account;

/**
 * The class with the information about the quota.
 *
 */
public class Quota {
    // Constants
    private static final Long MAX_VALUE = Long.MAX_VALUE;

    // Fields
    private long quota;
    private long softDeleted;
    private long used;
    private boolean unlimited;

    public Quota(long quota, long used, long softDeleted, boolean unlimited) {
        this.quota = quota;
        this.used = used;
        this.softDeleted = softDeleted;
        this.unlimited = unlimited;
    }

    /**
     * Derives used from free, so a quota of 1000 with 250 free gives 750 used. Only a quota equal
     * to Long.MAX_VALUE marks the account as unlimited.
     */
    @Deprecated
    public Quota(long quota, long free, long softDeleted) {
        this.quota = quota;
        this.softDeleted = softDeleted;
        this.used = quota - free;
        this.unlimited = quota == MAX_VALUE;
    }

    public long getQuota() {
        return quota;
    }

    public long getSoftDeleted() {
        return softDeleted;
    }

    public long getUsed() {
        return used;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a Quota.
        if (o == null || Quota.class != o.getClass()) return false;

        Quota quota1 = (Quota) o;

        if (quota != quota1.quota) return false;
        if (softDeleted != quota1.softDeleted) return false;
        if (unlimited != quota1.unlimited) return false;
        return used == quota1.used;
    }

    @Override
    public int hashCode() {
        int result = (int) (quota ^ (quota >>> 32));
        result = 31 * result + (int) (softDeleted ^ (softDeleted >>> 32));
        result = 31 * result + (unlimited ? 1 : 0);
        result = 31 * result + (int) (used ^ (used >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return  "Quota:" + quota +
                " Softdeleted:" + softDeleted +
                " Used: " + used +
                " isUnlimited: " + unlimited;
    }
}
