/*
 * Handles the actions a user can take on a label by passing each one to a LabelActionsHandler, to
 * the screen cast to LabelActionsView, or to an optional FamilyHubCallback. Actions that open a
 * picker, open the label or play a montage first ask LabelActionsHandler for a connection and
 * return quietly without one. Sharing, unsharing and the montage reload the label by id from
 * Labels, so they act on the stored record rather than on the object passed in. Deleting hands
 * refreshView to the handler as its callback.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ViewScreen;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.functional.OptionalValue;

import app.db.SourceContext;

import java.util.Vector;

public class LabelActionsController extends LabelsController implements LabelActions {

    /**
     * Only montage selection and activity results use this callback, through ifPresent, so both do
     * nothing when no callback is held.
     */
    private final OptionalValue<FamilyHubCallback> delegate;
    private LabelActionsHandler labelOps;

    public LabelActionsController(Controller controller, ViewScreen screen, SourceContext sourceId, long typeMask, FamilyHubCallback delegate) {
        super(controller, screen, sourceId, typeMask);
        this.delegate = OptionalValue.of(delegate);
        this.labelOps = new LabelActionsHandler(controller, sourceId, screen);
    }

    public void addLabelToItems(Vector<Long> media, final Label label,
                                boolean bwsForced) {
        labelOps.addItemsToLabel(media, label, bwsForced);
    }

    @Override
    public void addToLabel(Label label) {
        if (!LabelActionsHandler.hasConnection()) {
            return;
        }

        ((LabelActionsView) screen).launchPickItems(label, LabelActionsView.LaunchPickItemOptions.ADDTO);
    }

    @Override
    public void getLink(Label label) {
        label = new Labels().getLabelById(label.getId());
        labelOps.confirmShareLabel(label);
    }

    @Override
    public void setCover(Label label) {
        if (!LabelActionsHandler.hasConnection()) {
            return;
        }

        ((LabelActionsView) screen).launchPickItems(label, LabelActionsView.LaunchPickItemOptions.SETCOVER);
    }

    @Override
    public void removeShare(Label label) {
        label = new Labels().getLabelById(label.getId());
        labelOps.removeShare(label);
    }

    @Override
    public void playMontage(Label label) {
        // The montage also needs a screen; without one it returns before the label is reloaded.
        if (!LabelActionsHandler.hasConnection() || screen == null) {
            return;
        }

        // Reload the label to get its latest data
        final Label labelToPin = new Labels().getLabelById(label.getId());
        // The reloaded label is held in a final local so the lambda can capture it.
        delegate.ifPresent(callback -> callback.onLabelSelected(labelToPin));
    }

    @Override
    public void deleteLabel(Label label) {
        Runnable callback = this::refreshView;

        labelOps.confirmDeleteLabel(label, callback);
    }

    public void leaveLabel(Label label) {
        // Unlike deleteLabel, no refreshView callback is passed here.
        labelOps.confirmLeaveLabel(label, null);
    }

    public void addItemToLabel(Long itemId, final Label label) {
        labelOps.saveLabelForSource(itemId, label);
    }

    @Override
    public void openLabel(Label label) {
        if (!LabelActionsHandler.hasConnection()) {
            return;
        }

        ((LabelActionsView) screen).openLabel(label);
    }

    /**
     * The request code, result code and intent are forwarded unchanged, and only when a callback
     * is held.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        delegate.ifPresent(callback -> callback.onActivityResult(requestCode, resultCode, data));
    }
}
