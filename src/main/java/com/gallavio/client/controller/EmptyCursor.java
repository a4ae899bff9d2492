/*
 * A record cursor with nothing in it: the count is zero, there is never a next element,
 * nextElement returns null and close does nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;

public class EmptyCursor implements RecordCursor {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean hasMoreElements() {
        return false;
    }

    @Override
    public StorageRecord nextElement() {
        return null;
    }

    @Override
    public void close() {

    }
}
