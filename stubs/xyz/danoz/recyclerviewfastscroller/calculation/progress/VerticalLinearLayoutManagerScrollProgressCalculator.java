/*
 * Stand-in for the fast scroller library's list progress calculator
 * (xyz.danoz:recyclerviewfastscroller, see AbsRecyclerViewFastScroller): the progress of a list
 * with a LinearLayoutManager, from its last fully visible item and the number of items that fit in
 * the list's height.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

public class VerticalLinearLayoutManagerScrollProgressCalculator extends VerticalScrollProgressCalculator {

    public VerticalLinearLayoutManagerScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        super(scrollBoundsProvider);
    }

    @Override
    public float calculateScrollProgress(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastFullyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        View visibleChild = recyclerView.getChildAt(0);
        if (visibleChild == null) {
            return 0;
        }
        int itemHeight = recyclerView.getChildViewHolder(visibleChild).itemView.getHeight();
        int itemsInWindow = recyclerView.getHeight() / itemHeight;

        int numItemsInList = recyclerView.getAdapter().getItemCount();
        int numScrollableSectionsInList = numItemsInList - itemsInWindow;
        int indexOfLastFullyVisibleItemInFirstSection = numItemsInList - numScrollableSectionsInList - 1;

        int currentSection = lastFullyVisiblePosition - indexOfLastFullyVisibleItemInFirstSection;
        return (float) currentSection / numScrollableSectionsInList;
    }
}
