/*
 * A RecyclerView that grows to its whole content height instead of scrolling, with the over-scroll
 * effect turned off in each constructor. onMeasure offers an AT_MOST height far larger than any
 * content and writes the measured height back into the layout params.
 */
package com.gallavio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class UnscrollableRecyclerView extends RecyclerView {

    public UnscrollableRecyclerView(Context context) {
        super(context);
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    public UnscrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    public UnscrollableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30 size bits of a MeasureSpec,
        // so all items are measured.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Requires layout params to be present, because they are used without a null check.
        params.height = getMeasuredHeight();
    }
}
