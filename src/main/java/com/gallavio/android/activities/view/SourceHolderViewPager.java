/*
 * Carousel pager built on BasicSourceHolderViewPager with a 50 pixel page margin. It registers
 * itself as its own page change listener and exposes that listener through
 * getOnPageScrollListener. Page selection and scroll state callbacks do nothing. Scroll callbacks
 * are forwarded to ViewPager's own onPageScrolled, with a flag that stops a nested call from
 * forwarding again.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Card deck viewer with carousel behaviour
 */
public class SourceHolderViewPager extends BasicSourceHolderViewPager implements ViewPager.OnPageChangeListener {

    private ViewPager.OnPageChangeListener scrollListener;

    /**
     * True only while a scroll callback is being forwarded; a call arriving during that time
     * returns at once instead of recursing.
     */
    private boolean dispatchingScroll;

    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base class also subtracts this margin from the width in onSizeChanged.
        setPageMargin(50);
        scrollListener = this;
        // The listener is this same instance, so getOnPageScrollListener returns this pager.
        super.setOnPageChangeListener(this);
    }

    public ViewPager.OnPageChangeListener getOnPageScrollListener() {
        return scrollListener;
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (dispatchingScroll) {
            return;
        }
        dispatchingScroll = true;
        try {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        } finally {
            dispatchingScroll = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
