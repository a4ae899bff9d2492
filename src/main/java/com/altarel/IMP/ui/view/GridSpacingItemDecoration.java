/*
 * Computes per-item offsets for a grid whose items fill rows left to right, spanCount per row.
 * Gaps between columns are split between the two neighbours so each gap totals spacing. The outer
 * sides use the edges given to setEdges, which stay 0 until it is called.
 */
package com.altarel.IMP.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that spaces the items of a grid.
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Total horizontal gap between two adjacent columns.
     */
    private int spacing;
    private int rowSpacing;
    private int spanCount;
    
    private int leftEdge;
    private int topEdge;
    private int rightEdge;
    private int bottomEdge;

    public GridSpacingItemDecoration(int spacing, int rowSpacing, int spanCount) {
        this.spacing = spacing;
        this.rowSpacing = rowSpacing;
        this.spanCount = spanCount;
    }
    
    /**
     * New values apply the next time RecyclerView asks for item offsets.
     */
    public void setEdges(int left, int top, int right, int bottom) {
    	leftEdge = left;
    	topEdge = top;
    	rightEdge = right;
    	bottomEdge = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int rowCount = (itemCount + spanCount - 1) / spanCount;

        int currentColumn = position % spanCount;

        // spacing
        if (currentColumn > 0) {
            // Column c gets c*spacing/spanCount on the left and spacing-(c+1)*spacing/spanCount on
            // the right. Example with spacing 30 and 3 columns: column 0 gets right 20, column 1
            // gets left 10 and right 10, column 2 gets left 20, so each gap is 30.
            outRect.left = (spacing * currentColumn / spanCount);
        } else {
            outRect.left = leftEdge;
        }
        
        if (currentColumn < (spanCount - 1)) {
            outRect.right = (spacing - ((currentColumn + 1) * spacing / spanCount));
        } else {
            outRect.right = rightEdge;
        }

        // row spacing
        if (position >= spanCount) {
            // Inner rows also get rowSpacing below, so the gap between two rows is twice
            // rowSpacing.
            outRect.top = rowSpacing;
        } else {
            outRect.top = topEdge;
        }
        
        // only the last row gets the bottom edge
        if (position < ((rowCount - 1) * spanCount)) {
            // With 7 items in 3 columns, positions 0–5 get rowSpacing and position 6 gets
            // bottomEdge.
            outRect.bottom = rowSpacing;
        } else {
            outRect.bottom = bottomEdge;
        }
    }
}
