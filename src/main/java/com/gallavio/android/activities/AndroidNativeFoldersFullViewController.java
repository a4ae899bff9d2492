package com.gallavio.android.activities;

import com.gallavio.client.storage.Table;

/**
 * Controller of a full view that shows the device's native folders: the folder thumbnails count
 * their files in its table.
 */
public interface AndroidNativeFoldersFullViewController {

    /**
     * The metadata table of the items shown.
     */
    Table getTable();
}
