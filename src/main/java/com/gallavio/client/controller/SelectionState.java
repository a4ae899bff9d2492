/*
 * Holds a selection as a set of selected ids plus a LabelsSyncManager; both are created lazily on
 * first access, and the controller is only read here.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelsSyncManager;

import java.util.HashSet;
import java.util.Set;

public class SelectionState {

    private Set<Long> selectedIds;
    protected LabelsSyncManager selectionData;
    protected NotificationController controller;

    public Set<Long> getSelectedIds() {
        // Created once and then returned every time, so callers change the selection by mutating
        // this set directly.
        if(selectedIds == null){
            selectedIds = new HashSet<>();
        }
        return selectedIds;
    }

    public LabelsSyncManager getSelectionData() {
        if(selectionData == null){
            selectionData = new LabelsSyncManager();
        }
        return selectionData;
    }

    public NotificationController getController() {
        return controller;
    }
}
