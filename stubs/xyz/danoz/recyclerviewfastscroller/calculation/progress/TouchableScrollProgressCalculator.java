/*
 * Stand-in for the fast scroller library's touch progress calculator
 * (xyz.danoz:recyclerviewfastscroller, see AbsRecyclerViewFastScroller): the progress (0 to 1)
 * that a touch on the bar stands for.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import android.view.MotionEvent;

public interface TouchableScrollProgressCalculator extends ScrollProgressCalculator {

    float calculateScrollProgress(MotionEvent event);
}
