/*
 * A horizontally scrolling row of equally weighted tabs inflated from a template layout, with a
 * colored indicator bar drawn along the bottom under the selected tab. Tabs live in an internal
 * horizontal LinearLayout. Clicks route through onClick to selectTabForView and selectTab, which
 * update the old and new tabs' selected state, notify the delegate and redraw. selectTabWithOffset
 * lets a caller pass a fraction so the indicator slides toward the next tab. The selected index
 * survives state save and restore through SavedState.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

public class TabLayout extends HorizontalScrollView implements View.OnClickListener {
    // SavedState
    // ------------------------------------------------------------------------
    
    static class SavedState extends BaseSavedState {
        /**
         * Only the index is saved; the tab views are not, so they need to be added again after
         * recreation.
         */
        int selectedIndex;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the index.
         */
        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
        }

        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    // OnTabSelectedListener
    // ------------------------------------------------------------------------
    
    public interface OnTabSelectedListener {
        /**
         * Notifies you that another tab has been selected.
         * 
         * @param tabLayout
         *            The tab layout notifying you.
         * @param tabView
         *            Currently selected tab view.
         */
        void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tabView);
    }

    // instance variables
    // --------------------------------------------------------------------------------------------

    private int tabTemplateResourceId;

    /**
     * Holds the tab views; added in the constructor as this scroll view's only child.
     */
    private LinearLayout tabContainer;
    /**
     * Indicator thickness in pixels; defaults to 2 dp converted through the display metrics.
     */
    private int indicatorHeight;
    private int indicatorColor;
    private Paint indicatorPaint;

    /**
     * -1 means nothing is selected; getSelectedTab and onDraw then find no child.
     */
    private int selectedTabIndex = -1;
    /**
     * Fraction from 0 to 1 of the way toward the next tab; it only moves the indicator.
     */
    private float selectedOffset = 0;

    private OnTabSelectedListener delegate;

    // constructors
    // ----------------------------------------------------------------------------------------

    public TabLayout(final Context context) {
        this(context, null);
    }

    public TabLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the tab row to the scroll view's width so weighted tabs fill it.
        // ViewGroups skip onDraw unless will-not-draw is cleared, and the indicator is drawn
        // there.
        setFillViewport(true);
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        final float defaultIndicatorHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

        indicatorHeight = (int) defaultIndicatorHeight;

        TypedArray a = null;
        if (attrs != null) {
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout);
                indicatorHeight = a.getDimensionPixelSize(R.styleable.TabLayout_indicatorHeight, indicatorHeight);
                // Red is used when the attribute is missing; with no attrs at all, indicatorColor
                // stays 0, which is fully transparent.
                indicatorColor = a.getColor(R.styleable.TabLayout_indicatorColor, 0xffff0000);
                // 0 means no template, which makes addTab throw until setTabTemplateResourceId is
                // called.
                tabTemplateResourceId = a.getResourceId(R.styleable.TabLayout_tabTemplate, 0);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    // Getters / Setters
    // -----------------------------------------------------------------------------------------

    public OnTabSelectedListener getDelegate() {
        return delegate;
    }

    public void setDelegate(final OnTabSelectedListener delegate) {
        this.delegate = delegate;
    }

    public View getSelectedTab() {
        // getChildAt returns null for an out-of-range index, so the -1 "none" index also yields
        // null.
        if (selectedTabIndex < tabContainer.getChildCount()) {
            return tabContainer.getChildAt(selectedTabIndex);
        }

        return null;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public int getTabTemplateResourceId() {
        return tabTemplateResourceId;
    }

    public void setTabTemplateResourceId(final int tabTemplateResourceId) {
        this.tabTemplateResourceId = tabTemplateResourceId;
    }
    
    public int getTabsCount() {
    	return (tabContainer.getChildCount());
    }

    // tab manipulation methods
    // ------------------------------------------------------------------------------------------

    /**
     * Creates and adds a new tab.
     * 
     * @return A {@link View} representing the tab.
     */
    public View addTab() {
        if (tabTemplateResourceId == 0) {
            throw new IllegalArgumentException();
        }

        // Width 0 with weight 1 gives every tab an equal share of the row.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // This view is passed only so the template's root attributes resolve against a parent; the
        // LinearLayout params used below replace whatever it produces.
        final View tab = LayoutInflater.from(getContext()).inflate(tabTemplateResourceId, this, false);

        tab.setOnClickListener(this);

        tabContainer.addView(tab, params);
        return tab;
    }

    /**
     * Creates and adds a new tab with the given string.
     * 
     * @param textResId Resource identifier for the tab text.
     * @param tag Tag object associated for the tab.
     * 
     * @return A {@link View} representing the tab.
     */
    public View addTabWithTag(int textResId, final Object tag) {
        final View view = addTab();

        // Text is set only when the template root is a TextView; other roots get only the tag.
        if (view instanceof TextView) {
            ((TextView) view).setText(textResId);
        }

        view.setTag(tag);

        return view;
    }

    public void selectTab(int tabIndex) {
        selectTabWithOffset(tabIndex, 0);
    }

    /**
     * @param tabIndex
     * @param offset
     *            Between 0 and 1.
     */
    public void selectTabWithOffset(int tabIndex, final float offset) {
        // Offset and index are compared separately, so a pure offset change only redraws, while an
        // index change also moves the selected state and notifies the delegate. The delegate is
        // notified even when the new index has no tab, and then gets a null view.
        boolean changed = false;

        if (selectedOffset != offset) {
            changed = true;
            selectedOffset = offset;
        }

        if (selectedTabIndex != tabIndex) {
            changed = true;

            // Deselects the old tab before the index changes, because getSelectedTab reads
            // selectedTabIndex.
            View tab = getSelectedTab();

            if (null != tab) {
                tab.setSelected(false);
            }

            selectedTabIndex = tabIndex;

            tab = getSelectedTab();

            if (null != tab) {
                tab.setSelected(true);
            }

            if (delegate != null) {
                delegate.tabLayoutSelectedTabDidChange(this, tab);
            }
        }

        if (changed) {
            invalidate();
        }
    }

    public void selectTabForView(View tabView) {
        // Views that are not in the row give -1 and are ignored.
        final int index = tabContainer.indexOfChild(tabView);

        if (index != -1) {
            selectTab(index);
        }
    }

    // overriden methods
    // ------------------------------------------------------------------------------------------

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.selectedIndex = selectedTabIndex;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Sets the index directly instead of through selectTab, so the tab views' selected state
        // and the delegate are left as they are.
        selectedTabIndex = savedState.selectedIndex;
        requestLayout();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int childCount = tabContainer.getChildCount();

        if (childCount == 0) {
            return;
        }

        final int height = getHeight();
        indicatorPaint.setColor(indicatorColor);

        // draw indicator line
        View tab = tabContainer.getChildAt(selectedTabIndex);
        // Covers the -1 index and any index past the last tab.
        if (tab == null) {
            return;
        }
        float selectedL = (float) tab.getLeft();
        float selectedR = (float) tab.getRight();

        // Blends toward the next tab by selectedOffset. Example: the current tab spans 0–100, the
        // next 100–200, and offset 0.25 gives left 25 and right 125. The last tab has no next tab,
        // so it keeps its own bounds.
        if ((selectedOffset > 0) && (selectedTabIndex < (childCount - 1))) {
            tab = tabContainer.getChildAt(selectedTabIndex + 1);

            float nextSelectedL = (float) tab.getLeft();
            float nextSelectedR = (float) tab.getRight();
            float offset = 1 - selectedOffset;

            selectedL = (selectedOffset * nextSelectedL) + (offset * selectedL);
            selectedR = (selectedOffset * nextSelectedR) + (offset * selectedR);
        }

        // The bar fills the bottom indicatorHeight pixels of the view.
        canvas.drawRect(selectedL, height - indicatorHeight, selectedR, height, indicatorPaint);
    }

    @Override
    public void onClick(final View view) {
        // Clicks select a tab only when a delegate is set; without one, tapping a tab changes
        // nothing.
        if (delegate != null) {
            selectTabForView(view);
        }
    }
}
