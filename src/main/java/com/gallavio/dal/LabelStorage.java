package com.gallavio.dal;

import com.gallavio.client.storage.Table;

import app.core.common.labels.LabelOwner;

import java.io.IOException;
import java.util.List;

/**
 * Storage of the members (LabelOwner) of shared labels, found by their label id.
 */
public interface LabelStorage {
    int deleteMembers(long labelId) throws java.io.IOException;

    LabelOwner findItem(String userId, long labelId) throws IOException;

    void clear() throws IOException;

    /**
     * Bulk update; a failure on part of the list is reported as a BulkOperationException.
     */
    void updateItems(List<LabelOwner> members) throws IOException, Table.BulkOperationException;

    List<LabelOwner> listItems(long labelId) throws IOException;

    LabelOwner getItem(long labelId) throws IOException;
}
