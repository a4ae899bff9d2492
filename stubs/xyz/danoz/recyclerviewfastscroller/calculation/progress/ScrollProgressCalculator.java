/*
 * Stand-in for the fast scroller library's progress calculator (xyz.danoz:recyclerviewfastscroller,
 * see AbsRecyclerViewFastScroller): how far (0 to 1) the list is scrolled.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import androidx.recyclerview.widget.RecyclerView;

public interface ScrollProgressCalculator {

    float calculateScrollProgress(RecyclerView recyclerView);
}
