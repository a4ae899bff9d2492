/*
 * An error carrying a plugin id plus lists of local and remote item ids. ChooserShareHandler uses
 * the id and the local ids to upload those items.
 */
package com.gallavio.client.share.common;

import java.util.List;

public class RemoteContentMismatchException extends Exception {

    private final List<Long> localItemIds;

    private final List<String> remoteItemIds;

    private int refreshablePluginId;

    public RemoteContentMismatchException(int id, List<Long> localItemIds, List<String> remoteItemIds) {
        refreshablePluginId = id;
        this.localItemIds = localItemIds;
        this.remoteItemIds = remoteItemIds;
    }

    public List<Long> getLocalItemIds() {
        return localItemIds;
    }

    /**
     * Calls size() on the list passed to the constructor, so a null list throws
     * NullPointerException here; getRemoteItemsCount behaves the same way.
     */
    public int getLocalItemsCount() {
        return localItemIds.size();
    }

    public int getRefreshablePluginId() {
        return refreshablePluginId;
    }

    public List<String> getRemoteItemIds() {
        return remoteItemIds;
    }

    public int getRemoteItemsCount() {
        return remoteItemIds.size();
    }
}
