package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Interface for operations on labels that allow us to perform operations using the label object
 */
public interface LabelActions {
    /**
     * Actions that each work on a single label object.
     */
    void applyLabel(final Label label);
    void removeLabel(final Label label);
    void renameLabel(final Label label);
    void deleteLabel(final Label label);
    void shareLabel(final Label label);

    void pinLabel(Label label);
    void unpinLabel(Label label);
}
