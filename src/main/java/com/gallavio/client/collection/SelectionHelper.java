package com.gallavio.client.collection;

import com.gallavio.client.ui.view.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to implement the Selection capabilities for various views
 */
public class SelectionHelper {

    // The selection mode
    private boolean selectionMode = false;
    
    /**
     * Holds boxed indexes, not positions. Use Integer.valueOf when removing, so that the
     * remove(Object) overload is chosen.
     */
    private final List<Integer> selectedIndexes = new ArrayList<Integer>();

    // The container
    private final CollectionSource source;

    private final ItemClickListener listener;

    /**
     * Will create a selection helper that will perform actions on the passed collection source
     */
    public SelectionHelper(CollectionSource source, ItemClickListener listener) {
        this.source = source;
        this.listener = listener;
    }

    public void handleClick(int index, ThumbnailView thumbnail) {
        if (isSelectionMode()) {
            // In selection mode a click toggles the item; otherwise it is passed to the listener.
            boolean selected = !this.isSelected(index);
            setItemSelected(index, thumbnail, selected);
        } else {
            notifyItemClicked(index);
        }
    }

    /**
     * Set the selected state for the first item. Once this call is done the item 
     * at index will be selected
     */
    public void beginSelection(int index, ThumbnailView thumbnailLayout) {
        // Enters selection mode if needed, and selects the item only when it is not selected yet,
        // so no duplicate is added.
        if (!this.isSelectionMode()) {
            this.setSelectionMode(true);
        }
        if (!isSelected(index)) {
            setItemSelected(index, thumbnailLayout, true);
        }
    }

    /**
     * @return the number of selected items in the model
     */
    public int getSelectedCount() {
        return selectedIndexes.size();
    }

    /**
     * @return true if the owner panel is in selection mode, false otherwise
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * selects all items
     */
    public void selectAll() {
        // Checks contains for every index, which costs O(n²) for large collections, but keeps
        // duplicates out.
        for (int i=0;i<source.getItemsCount();i++) {
            if (!selectedIndexes.contains(i)) {
                selectedIndexes.add(i);
            }
        }
        onSelectionChanged();
    }

    /**
     * Clears the selection
     */
    public void clearSelection() {
        selectedIndexes.clear();
        onSelectionChanged();
    }
    
    /**
     * @return a list of selected indexes
     */
    public List<Integer> getSelectedIndexes() {
        // Returns the live list, so changes made by the caller change the selection directly.
        return selectedIndexes;
    }

    private void notifyItemClicked(int index) {
        if (listener != null) {
            listener.onItemClicked(index);
        }
    }

    public boolean isSelected(int index) {
        return selectedIndexes.contains(Integer.valueOf(index));
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Updates the thumbnail before the model and then notifies subclasses. Adding an index that is
     * already selected creates a duplicate.
     */
    protected void setItemSelected(int index, ThumbnailView thumbnail, boolean selected) {
        thumbnail.setItemSelected(selected);
        if (selected) {
            selectedIndexes.add(Integer.valueOf(index));
        } else {
            selectedIndexes.remove(Integer.valueOf(index));
        }
        onSelectionChanged();
    }

    /**
     * Will notify underlying view that the selection model has changed
     */
    protected void onSelectionChanged() {
        // Leave to subclasses to override
    }
    
}
