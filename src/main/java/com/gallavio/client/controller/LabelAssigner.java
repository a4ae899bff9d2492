package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelDetailView;
import app.db.SourceContext;

import java.util.Vector;

/**
 * Helper class which caches a reference on the view and performs the operations
 * needed to assign a label to a content.
 */
public class LabelAssigner {

    // Cached view
    private LabelDetailView labelDetailView;

    public LabelAssigner(LabelDetailView view) {
        this.labelDetailView = view;
    }

    /**
     * Perform assignment, then close the view
     */
    public void applyAndClose() {
        // The label id from the view is passed as the item id.
        assignLabelToItem(labelDetailView.getLabelId(),
                labelDetailView.getLabel(),
                labelDetailView.getContentMetadata()
        );
        labelDetailView.finish();
    }


    /**
     * Assigns a given label to the giver object
     */
    private void assignLabelToItem(final Long itemId,
                                   final Label label,
                                   SourceContext metadataPlugin) {
        // Nothing is done without a label or without a connection, but the view is still
        // finished by applyAndClose.
        if (label == null || !Controller.getInstance().getUiState().checkConnectedOrToast()) {
            return;
        }

        Vector<Long> itemIds = new Vector<>(1);
        itemIds.add(itemId);
        // The item is added to the label through AddToLabelHandler.
        new AddToLabelHandler(metadataPlugin, Controller.getInstance()).addItemsToLabel(
                itemIds, label, false, labelDetailView
        );
        return;
    }
}
