package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Label operations, each queued as a background worker: delete, rename, set cover, add or remove items, remove share.
 */
public interface LabelOperations {
    void deleteLabel(Label label);
    void renameLabel(Label label, int position);

    void setLabelCover(Long itemId, Label label, int position);

    /**
     * Item ids are strings here but Long in the other item operations.
     */
    void removeItemsFromLabel(List<String> itemIds, Label label, int position);
    void removeLabelShare(Label label, int position);
    void addItemsToLabel(List<Long> itemIds, Label label, int position);
}
