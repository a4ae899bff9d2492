/*
 * Totals storage usage over a list of SourceSpaceItem entries, recomputing the size and count sums
 * on each call. merge combines summaries by appending into this summary's own list.
 */
package com.gallavio.client.controller;

import java.util.List;

public class SpaceUsageSummary {
    private List<SourceSpaceItem> items ;

    public SpaceUsageSummary(List<SourceSpaceItem> items) {
        this.items = items;
    }

    /**
     * Appends the other summary's items to this list and returns this, so the list given to the
     * constructor is changed and must accept addAll.
     */
    public SpaceUsageSummary merge(SpaceUsageSummary other) {
        this.items.addAll(other.items);
        return this;
    }

    public List<SourceSpaceItem> getItems() {
        return items;
    }

    /**
     * Example: items with sizes 100 and 250 total 350.
     */
    public long getTotalSize() {
        long usedSpace = 0;
        for (SourceSpaceItem item : items) {
            usedSpace += item.getSize();
        }
        return usedSpace;
    }

    public String toString() {
        return "{space=" + getTotalSize() + " bytes, count=" + getCount() + "}";
    }

    public int getCount() {
        int usedCount = 0;
        for (SourceSpaceItem item : items) {
            usedCount += item.getCount();
        }
        return usedCount;
    }
}
