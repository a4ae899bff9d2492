package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.ItemUploadHelper;

import app.db.SourceContext;

import java.util.Vector;

/**
 * Adds items to a label through the platform label operations, which queue the add (a label
 * without a guid is created on the server first). When the bandwidth saver was overridden, the
 * items that are still local are uploaded at once.
 */
public class AddToLabelAction {

    private final Controller controller;

    public AddToLabelAction(Controller controller) {
        this.controller = controller;
    }

    public void addItems(Vector<Long> items, Label label, boolean bwsForced, SourceContext source) {
        if (bwsForced) {
            new ItemUploadHelper(controller).uploadItems(items, source);
        }
        // The platform wires the id-list operation to the add-items worker, with the source id as
        // position.
        PlatformLocator.getLabelOperations().addItemsToLabel(items, label, source.getId());
    }
}
