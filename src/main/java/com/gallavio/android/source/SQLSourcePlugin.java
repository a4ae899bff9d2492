package com.gallavio.android.source;

import com.gallavio.client.source.BaseSyncSource;

public abstract class SQLSourcePlugin extends BaseSyncSource {

    public SQLSourcePlugin(int id, String name) {
        super(id, name);
    }
}
