package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

/**
 * A table of items that hang under a parent: it names the columns that hold the local id, the
 * remote guid and the parent id of each item, so that unknown parents can be resolved.
 */
public interface ParentMapping {

    Table getTable();

    /**
     * Name of the column holding the local id.
     */
    String getTitle();

    /**
     * Name of the column holding the remote guid.
     */
    String getGuid();

    /**
     * Name of the column holding the parent id.
     */
    String getKey();
}
