/*
 * Spaces a horizontal list: the first item gets leftEdge before it, the last item gets rightEdge
 * after it, and every other item gets spacing after it.
 */
package com.altarel.IMP.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ListEdgeItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int leftEdge;
    private int rightEdge;    

    public ListEdgeItemDecoration(int left, int spacing, int right) {
        this.leftEdge = left;
        this.spacing = spacing;
        this.rightEdge = right;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Position 0 is tested first, so in a one-item list that item gets spacing, not rightEdge,
        // on its right.
        if (position == 0) {
            outRect.left = leftEdge;
            outRect.right = spacing;
        } else if (position == itemCount - 1) {
            outRect.right = rightEdge;
        } else {
            outRect.right = spacing;
        }
    }
}
