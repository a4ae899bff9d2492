package com.gallavio.searchsuggestion;

import com.gallavio.dal.DatabaseHelper;

/**
 * Search suggestions kept in the labels database that the platform factory hands in.
 */
public class LabelSearchRepository implements SearchRepository {

    private final DatabaseHelper helper;

    public LabelSearchRepository(DatabaseHelper helper) {
        this.helper = helper;
    }
}
