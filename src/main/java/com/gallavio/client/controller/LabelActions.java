package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Interface for operations on labels that allow us to perform operations using the label object
 */
public interface LabelActions {
    /**
     * Actions that each work on a single label object.
     */
    void openLabel(final Label label);
    void addToLabel(final Label label);
    void getLink(final Label label);
    void setCover(final Label label);
    void removeShare(final Label label);

    void playMontage(Label label);
    void deleteLabel(Label label);
}
