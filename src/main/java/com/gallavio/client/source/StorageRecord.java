package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

public interface StorageRecord {
    public String getKey();
    public Table getTable();
    public String getGuid();

    public String getTitle();

}
