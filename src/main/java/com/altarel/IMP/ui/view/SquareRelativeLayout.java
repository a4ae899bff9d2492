/*
 * A RelativeLayout measured square by passing one axis's measure spec for both axes. The
 * provoking_axis attribute picks the axis, and value 0 picks width.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import bd.com.robi.mydrive.R;

public final class SquareRelativeLayout extends RelativeLayout {
	/**
	 * True when width drives. Without attrs it stays false, so a view built in code squares on
	 * height, while a missing attribute in XML defaults to width.
	 */
	private boolean widthProvoking;
	
    public SquareRelativeLayout(Context context) {
        this(context, null);
    }
    
    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
        	TypedArray a = null;
	    	
	    	try {
		        a = context.obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout);
		        widthProvoking = a.getInt(R.styleable.SquareRelativeLayout_provoking_axis, 0) == 0;
	    	} finally {
	    		if (a != null) {
	    			a.recycle();
	    		}
	    	}
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring both axes with the width spec sizes the height the same way as the width:
        // EXACTLY 300 wide gives 300x300.
        if (widthProvoking) {
        	 super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
        	 super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
