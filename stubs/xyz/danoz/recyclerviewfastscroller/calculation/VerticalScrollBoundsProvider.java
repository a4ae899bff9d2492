/*
 * Stand-in for the fast scroller library's scroll bounds (xyz.danoz:recyclerviewfastscroller, see
 * AbsRecyclerViewFastScroller): the lowest and highest y that the handle may take.
 */
package xyz.danoz.recyclerviewfastscroller.calculation;

public class VerticalScrollBoundsProvider {

    private final float mMinimumScrollY;
    private final float mMaximumScrollY;

    public VerticalScrollBoundsProvider(float minimumScrollY, float maximumScrollY) {
        mMinimumScrollY = minimumScrollY;
        mMaximumScrollY = maximumScrollY;
    }

    public float getMinimumScrollY() {
        return mMinimumScrollY;
    }

    public float getMaximumScrollY() {
        return mMaximumScrollY;
    }
}
