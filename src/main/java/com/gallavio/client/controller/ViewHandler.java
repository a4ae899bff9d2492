package com.gallavio.client.controller;

import java.util.Vector;

/**
 * Getters and commands that the selection screens use on the view that holds the selection.
 */
public interface ViewHandler {

    /* Getters */

    /** Number of items picked for sharing */
    int getSelectionSize();

    /** Whether the selected items are still being processed */
    boolean isProcessing();

    /** Whether a share of the selection is pending */
    boolean hasPendingShare();

    /** True if the selection can be used */
    boolean isSelectionReady();

    /** True if every selectable element is selected */
    boolean isAllSelected();

    /** The ids of the selected items */
    Vector<Long> getSelectedIds();

    /** The number of selected items */
    int getCount();

    /** Size of the selection, in bytes */
    long getTotalSize();

    /* Commands */
    void clear();

    /**
     * Selects every selectable item; isAllSelected tells whether this is the case.
     */
    void selectAll();

   /**
    * Reloads the items, does not save state
    */
   void refresh();

   /**
    * Turns selection on or off.
    */
   void setEnabled(boolean shuffle);

   /**
    * Tells whether the transfer of the selection is deferred.
    */
   void setDeferred(boolean playing);

    /**
     * Handles a back button press while the view is shown.
     *
     * @return true if the back button event has been consumed
     */
    boolean onBackPressed();
}
