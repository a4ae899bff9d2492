/*
 * Adds spacing around the cells of a GridLayoutManager grid. Every cell gets half the spacing on
 * each side and a full gap below, and only first-row cells also get a gap on top. The two
 * half-gaps of neighbouring cells add up to one full gap between them.
 */
package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout manager must be a GridLayoutManager, or the cast throws. Views with no layout
        // position (-1) get no offsets.
        int spanCount = ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view);

        if (position >= 0) {
            // Integer division gives the row: with 3 columns, positions 0–2 are row 0 and get the
            // top gap. Halving also truncates, so a spacing of 5 gives 2 on each side.
            if (position / spanCount == 0) {
                outRect.top = spacing;
            }

            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing;
        }
    }
}
