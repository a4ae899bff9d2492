/*
 * A ListView that measures itself to the full height of its content, so that an enclosing view
 * does the scrolling. onMeasure offers a very large AT_MOST height and stores the result in the
 * layout params.
 */
package com.gallavio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class UnscrollableListView extends ListView {

    public UnscrollableListView(Context context) {
        super(context);
    }

    public UnscrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnscrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting Integer.MAX_VALUE right by two keeps the size inside the 30 bits a MeasureSpec
        // uses for size; the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        // getLayoutParams is dereferenced without a check, so the view needs layout params before
        // it is measured.
        params.height = getMeasuredHeight();
    }
}
