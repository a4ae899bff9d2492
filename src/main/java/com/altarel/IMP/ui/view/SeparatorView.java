/*
 * A childless view whose size comes only from its minimum width and height and the parent's
 * measure specs; anything visible comes from the standard background drawing.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class SeparatorView extends View {
	public SeparatorView(Context context) {
		this(context, null);
	}

	public SeparatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the suggested minimum unless the spec is EXACTLY, and caps it at the
        // size for AT_MOST.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every layout pass requests a redraw.
		invalidate();
	}
}
