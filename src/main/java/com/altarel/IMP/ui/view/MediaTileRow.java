package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a media grid: its cells share the width equally, separated by the column spacing,
 * and are as tall as the cell aspect ratio makes them. Rows of a table can be linked to their
 * neighbours, which drag and drop walks through.
 */
public class MediaTileRow extends ViewGroup {
    private int columnSpacing;
    private float cellAspectRatio = 1.0f;
    private MediaTileRow previousRow;
    private MediaTileRow nextRow;

    public MediaTileRow(Context context) {
        super(context);
    }

    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
        requestLayout();
    }

    /**
     * Width divided by height of each cell.
     */
    public void setCellAspectRatio(float cellAspectRatio) {
        this.cellAspectRatio = cellAspectRatio;
        requestLayout();
    }

    public MediaTileRow getPreviousRow() {
        return previousRow;
    }

    public void setPreviousRow(MediaTileRow previousRow) {
        this.previousRow = previousRow;
    }

    public MediaTileRow getNextRow() {
        return nextRow;
    }

    public void setNextRow(MediaTileRow nextRow) {
        this.nextRow = nextRow;
    }

    private int cellWidth(int width) {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        int available = width - getPaddingLeft() - getPaddingRight() - columnSpacing * (count - 1);
        return Math.max(0, available / count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = cellWidth(width);
        int cellHeight = cellAspectRatio > 0 ? Math.round(cellWidth / cellAspectRatio) : cellWidth;

        int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }

        setMeasuredDimension(width, cellHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = cellWidth(r - l);
        int x = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + cellWidth, top + child.getMeasuredHeight());
            x += cellWidth + columnSpacing;
        }
    }
}
