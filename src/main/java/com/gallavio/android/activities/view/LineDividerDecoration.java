/*
 * Decorates a RecyclerView by drawing a drawable line between adjacent visible children, spanning
 * the width between the list's left and right padding. The drawable is loaded once in the
 * constructor and reused for every draw pass.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

/**
 * Draws a line divider below every item except the last one.
 */
public class LineDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    /**
     * LineDividerDecoration
     *
     * @param context {@link Context}
     */
    public LineDividerDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.line_divider);
    }
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // The loop stops at childCount - 1, so the last attached child gets no line; with three
        // children, dividers are drawn under the first two only.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. It is drawn in onDraw, so it sits beneath the item views.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
