package com.gallavio.client.ui.view;

import com.gallavio.client.storage.RecordCursor;

/**
 * View that toggles the selection of record items.
 */
public interface SelectionView {

    boolean isSelectionEnabled();

    /**
     *
     * @param item The item that will be removed from selection or added to the selection depending of if the item is already selected ot not.
     */
    void selectItem(RecordCursor item);

    /**
     * try to mark the item as checked in the view (show the UI solors etc)
     */
    void setChecked(boolean checked);
}
