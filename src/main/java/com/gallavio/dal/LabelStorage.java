package com.gallavio.dal;

import com.gallavio.client.storage.Table;

import app.core.common.labels.LabelOwner;

import java.io.IOException;
import java.util.List;

/**
 * Storage of label owners, where the status argument selects which items are found or listed.
 */
public interface LabelStorage {
    int countItems(long id) throws java.io.IOException;

    LabelOwner findItem(String guid, long status) throws IOException;

    void clear() throws IOException;

    /**
     * Bulk update; a failure on part of the list is reported as a BulkOperationException.
     */
    void updateItems(List<LabelOwner> labels) throws IOException, Table.BulkOperationException;

    List<LabelOwner> listItems(long status) throws IOException;

    LabelOwner getItem(long id) throws IOException;
}
