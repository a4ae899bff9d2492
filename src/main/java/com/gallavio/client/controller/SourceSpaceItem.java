/*
 * Holds one plugin type's used storage size and item count, read-only after construction;
 * SpaceUsageSummary sums these values.
 */
package com.gallavio.client.controller;

public class SourceSpaceItem {
    private int pluginType = 0;
    private long size = 0;
    private int count = 0;


    /**
     * Arguments come in type, size, count order, while the fields are assigned in a different
     * order.
     */
    public SourceSpaceItem(int pluginType, long size, int count) {
        this.size = size;
        this.count = count;
        this.pluginType = pluginType;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    public int getPluginType() {
        return pluginType;
    }

    public String toString() {
        return "(sourcePluginType" + pluginType + ", size : " + size + ", count: " + count + ")";
    }
}
