/*
 * Sizes its first child to a fixed width-to-height ratio and centers it inside its own bounds.
 * onMeasure starts from the available width and derives the height from the ratio. If that height
 * is taller than a nonzero available height, it fits to the height instead. The view then takes
 * the child's measured size, resolved against its own specs. The ratio terms come from XML
 * attributes or the setters.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import bd.com.robi.mydrive.R;

/**
 * This is a {@link ViewGroup} that enforces its child {@link View}
 * adheres to a specific aspect ratio.
 *
 * The out of the box behavior for the aspectRatio is 1:1.
 * If the attributes indicate a 4:3 scale, the attr values should be 4 and 3.
 *
 * FixedAspectRatioLayout can only measure and layout the first child, no matter how many children it has.
 */
public class FixedAspectRatioLayout extends ViewGroup {
    /**
     * Read in onMeasure on every pass. Changing either term through a setter triggers
     * requestLayout.
     */
    private int aspectRatioWidth = 1;
    private int aspectRatioHeight = 1;

    public FixedAspectRatioLayout(Context context) {
        this(context, null);
    }

    public FixedAspectRatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedAspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioLayout);
            try {
                // Values are read as plain numbers (integers, or unscaled dimension values) and
                // floored at 1, so the ratio divisions in onMeasure never divide by zero.
                aspectRatioWidth = Math.max(readRatio(ta, R.styleable.FixedAspectRatioLayout_aspectRatioWidth, aspectRatioWidth), 1);
                aspectRatioHeight = Math.max(readRatio(ta, R.styleable.FixedAspectRatioLayout_aspectRatioHeight, aspectRatioHeight), 1);
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Accepts both plain integers and dimension values. For a dimension the number is taken
     * without unit scaling, so 4dp reads as 4. A missing attribute keeps defValue.
     */
    private static int readRatio(TypedArray ta, int index, int defValue) {
        TypedValue tv = ta.peekValue(index);
        if (tv == null) {
            return defValue;
        }
        if (tv.type == TypedValue.TYPE_DIMENSION) {
            return Math.round(TypedValue.complexToFloat(tv.data));
        }
        return ta.getInt(index, defValue);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent, though onMeasure gives the first child
        // exact specs anyway.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public int getAspectRatioHeight() {
        return aspectRatioHeight;
    }

    public int getAspectRatioWidth() {
        return aspectRatioWidth;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(FixedAspectRatioLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(FixedAspectRatioLayout.class.getName());
    }

    /**
     * Centers the child in this view. Any leftover space is split evenly, and integer division
     * drops an odd pixel.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int width = getWidth();
            int height = getHeight();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int l = (width - childWidth) / 2;
            int t = (height - childHeight) / 2;
            child.layout(l, t, l + childWidth, t + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, not the modes, so an UNSPECIFIED width spec of size 0
        // gives a child 0 pixels wide.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childWidth = width;
        int childHeight = (int) (childWidth * ((float) aspectRatioHeight / aspectRatioWidth));
        // Example with ratio 4:3: a width of 400 gives a height of 300. If only 250 is available,
        // the height becomes 250 and the width (int)(250 * 4/3) = 333. An available height of 0
        // skips the clamp.
        if (childHeight > height && height > 0) {
            //clamp if we can
            childHeight = height;
            childWidth = (int) (childHeight * ((float) aspectRatioWidth / aspectRatioHeight));
        }

        int measuredWidth = 0;
        int measuredHeight = 0;
        int measuredState = 0;
        int count = getChildCount();
        if (count > 0) {
            View child = getChildAt(0);
            measureChild(child, MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            // The child's measure state is forwarded to both axes, shifted back into the height
            // position for the second one, so state flags such as too-small pass up to this view.
            measuredState = child.getMeasuredState();
            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
        }

        setMeasuredDimension(
                resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState),
                resolveSizeAndState(measuredHeight, heightMeasureSpec, (measuredState << MEASURED_HEIGHT_STATE_SHIFT)));
    }

    /**
     * Does nothing when the value is unchanged; otherwise it floors the value at 1 and requests
     * layout. Passing 0 while the term is already 1 still requests layout but keeps 1.
     */
    public void setAspectRatioHeight(int height) {
        if (height != aspectRatioHeight) {
            aspectRatioHeight = Math.max(height, 1);
            requestLayout();
        }
    }

    /**
     * Follows the same rules as setAspectRatioHeight, for the width term.
     */
    public void setAspectRatioWidth(int width) {
        if (width != aspectRatioWidth) {
            aspectRatioWidth = Math.max(width, 1);
            requestLayout();
        }
    }

    /**
     * Always prevent delay on child's pressed state.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
