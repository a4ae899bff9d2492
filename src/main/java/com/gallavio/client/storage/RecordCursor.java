package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

import java.io.Closeable;
import java.util.Enumeration;

/**
 * Walks the records a query returned, one after the other. It must be closed when done.
 */
public interface RecordCursor extends Enumeration<StorageRecord>, Closeable {

    /** The number of records the query returned. */
    int getCount();

    @Override
    boolean hasMoreElements();

    @Override
    StorageRecord nextElement();

    @Override
    void close();
}
