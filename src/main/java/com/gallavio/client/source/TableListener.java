/*
 * Callback pair for a changed record in a table and for a table reset.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

public interface TableListener {
    public void onTupleChanged(StorageRecord t, Table observable);
    public void onReset();
}
