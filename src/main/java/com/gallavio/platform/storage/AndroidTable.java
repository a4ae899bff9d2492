package com.gallavio.platform.storage;

import java.io.IOException;

/**
 * A table of the Android database, counted with a plain SQL condition. Every table the platform
 * creates is one.
 */
public interface AndroidTable {

    /**
     * The number of rows that match the where clause, all rows for null.
     */
    int countRecords(String where) throws IOException;
}
