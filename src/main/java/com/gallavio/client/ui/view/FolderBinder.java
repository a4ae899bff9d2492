/*
 * Binds a StorageRecord's data onto a FolderItemView supplied by the caller.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.StorageRecord;

public interface FolderBinder {

    void bindFolder(FolderItemView itemView, StorageRecord item);
}
