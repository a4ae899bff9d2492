package com.gallavio.android.activities;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid that does not predict item animations: the grid's cells change size with the
 * column count, and their moves are not animated.
 */
public class NoScrollGridLayoutManager extends StaggeredGridLayoutManager {

    public NoScrollGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
