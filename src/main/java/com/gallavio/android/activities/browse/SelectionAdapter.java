/*
 * Tracks selected items by id for a RecyclerView adapter and refreshes the affected rows when the
 * selection changes; ids are mapped back to positions by a linear scan of getItemId.
 */
package com.gallavio.android.activities.browse;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * TreeSet keeps ids unique and sorted, so getSelectedIds lists them in ascending order.
     */
    private Set<Long> selectedIds = new TreeSet<>();

    private int indexOfId(long id) {
        // Linear in the item count; NO_POSITION when no row has the id.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public boolean isSelected(long id) {
        return getSelectedIds().contains(id);
    }

    public void toggleSelection(long id) {
        if(selectedIds.contains(id)){
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        notifyItemChanged(indexOfId(id));
    }

    public List<Long> getSelectedIds(){
        // A copy, so callers can change it without touching the selection.
        List<Long> selectedIdsList = new ArrayList<>(selectedIds.size());
        selectedIdsList.addAll(selectedIds);
        return selectedIdsList;
    }

    public int getSelectionCount() {
        return this.selectedIds.size();
    }

    public void clearSelection() {
        // Iterates over a copy, so each row is notified before the set is cleared; ids no longer
        // in the list are skipped.
        for(Long id : getSelectedIds()){
            int index = indexOfId(id);
            if (index >= 0){
                notifyItemChanged(index);
            }
        }
        selectedIds.clear();
    }
}
