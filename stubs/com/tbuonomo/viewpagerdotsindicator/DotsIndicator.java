/*
 * Stand-in for the dots page indicator (the dotsindicator library, package
 * com.tbuonomo.viewpagerdotsindicator), which is not served here. It draws one dot per page of the
 * ViewPager given to setViewPager, the current page's dot wider and darker, follows page changes
 * and changes of the adapter's page count, and moves the pager to a dot's page when the dot is
 * tapped. It reads no custom XML attributes. Only the members that the app calls are here.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class DotsIndicator extends LinearLayout {

    private static final float DOT_SIZE_DP = 8f;
    private static final float DOT_SPACING_DP = 4f;
    private static final float SELECTED_WIDTH_FACTOR = 2.5f;
    private static final int DOT_COLOR = Color.parseColor("#8A8A8A");
    private static final int SELECTED_DOT_COLOR = Color.parseColor("#3A3A3A");

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshDots();
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectDot(position);
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            observeAdapter(newAdapter);
            refreshDots();
        }
    };

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        viewPager = pager;
        observeAdapter(pager == null ? null : pager.getAdapter());
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterChangeListener);
        }
        refreshDots();
    }

    private void observeAdapter(PagerAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    private void refreshDots() {
        removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            addView(createDot(i));
        }
        selectDot(viewPager.getCurrentItem());
    }

    private View createDot(final int page) {
        View dot = new View(getContext());
        int size = dp(DOT_SIZE_DP);
        int margin = dp(DOT_SPACING_DP);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        dot.setLayoutParams(params);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(size / 2f);
        background.setColor(DOT_COLOR);
        dot.setBackground(background);
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null && viewPager.getAdapter() != null
                        && page < viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(page, true);
                }
            }
        });
        return dot;
    }

    private void selectDot(int position) {
        int size = dp(DOT_SIZE_DP);
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean selected = i == position;
            LayoutParams params = (LayoutParams) dot.getLayoutParams();
            params.width = selected ? Math.round(size * SELECTED_WIDTH_FACTOR) : size;
            dot.setLayoutParams(params);
            ((GradientDrawable) dot.getBackground()).setColor(selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            dot.setSelected(selected);
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
