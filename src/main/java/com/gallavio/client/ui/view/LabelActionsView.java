package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

/**
 * Actions on a label: showing it and picking gallery items for it.
 */
public interface LabelActionsView {

    /**
     * The options for pick gallery item operation
     */
    enum LaunchPickItemOptions {
        /*create new label*/
        CREATE,
        /*add the item to an existing label*/
        ADDTO,
        /*set the label's cover*/
        SETCOVER
    }

    void openLabel(Label label);
    void launchPickItems(Label label, LaunchPickItemOptions options);
    /**
     * Shows the actions that can be done on the label.
     */
    void openLabelActions(Label label);
}
