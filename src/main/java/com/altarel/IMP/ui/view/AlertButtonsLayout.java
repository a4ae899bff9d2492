/*
 * Chooses at measure time between placing children in a single row and stacking them in a column.
 * onMeasure first sizes every child in a row with unlimited width. If that natural width is wider
 * than a bounded width spec, it restyles the children for stacking, measures them as a column and
 * sets the stacked flag, which onLayout then reads. Both arrangements place children from the last
 * index to the first, aligned to the right edge, so the last child ends up at the right end of the
 * row or at the top of the column.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

/**
 * An {@link android.view.ViewGroup} that lays out buttons of an alert dialog.
 */
public final class AlertButtonsLayout extends ViewGroup {
    /**
     * Gaps in pixels between buttons. They stay 0 unless set through the abl_hSpacing and
     * abl_vSpacing XML attributes.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Written by onMeasure and read by onLayout, so each layout pass uses the mode chosen by the
     * measure pass before it.
     */
    private boolean stacked;

    public AlertButtonsLayout(Context context) {
        this(context, null);
    }

    public AlertButtonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlertButtonsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AlertButtonsLayout);
            try {
                horizontalSpacing = ta.getDimensionPixelSize(R.styleable.AlertButtonsLayout_abl_hSpacing, horizontalSpacing);
                verticalSpacing = ta.getDimensionPixelSize(R.styleable.AlertButtonsLayout_abl_vSpacing, verticalSpacing);
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Applies a per-mode height and text gravity to every child, including GONE ones. Stacked
     * buttons get right-aligned, vertically centered text, and row buttons get centered text.
     */
    private void applyButtonStyle(boolean stacked) {
        Resources res = getResources();
        int height = res.getDimensionPixelSize(
                stacked ? R.dimen.rpc_alert_vertical_button_height : R.dimen.rpc_alert_button_height);
        int gravity = stacked ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.CENTER;

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            lp.height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            if (child instanceof TextView) {
                ((TextView) child).setGravity(gravity);
            }
        }
    }

    /**
     * Both size helpers add the margins to the measured size. They need children to have
     * MarginLayoutParams, which the layout-params overrides below ensure.
     */
    private int getChildHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int getChildWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /**
     * Walks the children from last to first, moving a cursor leftward from the right padding edge.
     * Example: width 300, no padding or margins, spacing 8 and two children 100 wide; the last
     * child spans 200 to 300 and the first spans 92 to 192. Children are aligned to the top
     * padding, not centered vertically.
     */
    private void layoutHorizontal() {
        final int count = getChildCount();
        final int right = getWidth() - getPaddingRight();

        int top = getPaddingTop();
        int n = right;

        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            final int cr = n - lp.rightMargin;
            final int cl = cr - childWidth;

            final int ct = top + lp.topMargin;

            child.layout(cl, ct, cr, ct + childHeight);
            n = cl - lp.leftMargin - horizontalSpacing;
        }
    }

    /**
     * Also walks the children from last to first, so the last child goes at the top. Every child
     * is flush with the right padding edge, and each next child starts verticalSpacing below the
     * previous child's bottom margin.
     */
    private void layoutStacked() {
        final int count = getChildCount();
        final int right = getWidth() - getPaddingRight();

        int n = getPaddingTop();

        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            final int cr = right - lp.rightMargin;
            final int cl = cr - childWidth;

            final int ct = n + lp.topMargin;

            child.layout(cl, ct, cr, ct + childHeight);
            n = ct + childHeight + lp.bottomMargin + verticalSpacing;
        }
    }

    /**
     * n also serves as widthUsed, so each child is measured against the space left after the
     * earlier ones. Spacing is added after every child except the one at the last index. Example:
     * buttons 120 and 90 wide, spacing 8 and padding 16 on each side give n = 120 + 8 + 90 + 32 =
     * 250; the height is the tallest child plus vertical padding.
     */
    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int n = 0;
        int h = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            measureChildWithMargins(child, widthMeasureSpec, n, heightMeasureSpec, 0);
            h = Math.max(getChildHeight(child), h);
            n += getChildWidth(child);

            if (i < count - 1) {
                n += horizontalSpacing;
            }
        }

        n += getPaddingLeft() + getPaddingRight();
        h += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                resolveSizeAndState(Math.max(n, getSuggestedMinimumWidth()), widthMeasureSpec, 0),
                resolveSizeAndState(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec, 0));
    }

    /**
     * Mirrors measureHorizontal with the axes swapped. The accumulated height is passed as
     * heightUsed, the width is that of the widest child, and verticalSpacing separates the
     * children.
     */
    private void measureStacked(int widthMeasureSpec, int heightMeasureSpec) {
        int mw = 0;
        int mh = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, mh);
            mh += getChildHeight(child);
            mw = Math.max(getChildWidth(child), mw);

            if (i < count - 1) {
                mh += verticalSpacing;
            }
        }

        mw += getPaddingLeft() + getPaddingRight();
        mh += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                resolveSizeAndState(Math.max(mw, getSuggestedMinimumWidth()), widthMeasureSpec, 0),
                resolveSizeAndState(Math.max(mh, getSuggestedMinimumHeight()), heightMeasureSpec, 0));
    }

    /**
     * Accepting only MarginLayoutParams keeps the casts in the measure and layout helpers valid.
     * The generate methods below convert any other params.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PanelLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PanelLayout.class.getName());
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (stacked) {
            layoutStacked();
        } else {
            layoutHorizontal();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass uses an UNSPECIFIED width so that the row's natural width is measured
        // without clipping.
        applyButtonStyle(false);
        measureHorizontal(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);

        stacked = false;

        // When the parent width is UNSPECIFIED, the first pass is kept and the row layout is used.
        // Example: a natural width of 250 against AT_MOST 240 switches to stacked; against 260 the
        // row is measured again with the real spec.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            int maxw = MeasureSpec.getSize(widthMeasureSpec);
            int w = getMeasuredWidth();

            if (w > maxw) {
                applyButtonStyle(true);
                measureStacked(widthMeasureSpec, heightMeasureSpec);

                stacked = true;
            } else {
                measureHorizontal(widthMeasureSpec, heightMeasureSpec);
            }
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
