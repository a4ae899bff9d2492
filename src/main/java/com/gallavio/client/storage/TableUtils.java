package com.gallavio.client.storage;

import java.io.IOException;

/**
 * Helpers on tables.
 */
public class TableUtils {

    /**
     * Whether the table has not been created in the storage yet.
     */
    public static boolean isMissing(Table table) throws IOException {
        return !table.exists();
    }
}
