package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Operations that assign labels to items or remove them, with a position in the label list.
 */
public interface LabelOperations {
    void assignLabel(Label label);
    void assignLabelAt(Label label, int position);

    void assignItemToLabel(Long itemId, Label label, int position);

    /**
     * Item ids are strings here but Long in the other item operations.
     */
    void assignItemsToLabel(List<String> itemIds, Label label, int position);
    void unassignLabel(Label label, int position);
    void unassignItemsFromLabel(List<Long> itemIds, Label label, int position);
}
