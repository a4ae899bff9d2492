/*
 * Pages through fragments held by a RefreshableMediaPagerAdapter. It asks the adapter for the
 * fragment at the current item and, while that fragment reports isImageReady as true, answers
 * false from canScroll, so nested children are not treated as scrollable for the drag. Exceptions
 * raised while intercepting touches are logged and swallowed. The widths given to the base size
 * handling are reduced by the page margin.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.RefreshableMediaPagerAdapter;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.util.AppLogger;

public class BasicSourceHolderViewPager extends ViewPager {

    public BasicSourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Locked means the current fragment's isImageReady is true. With no adapter or no fragment at
     * the current item it is false, and scrolling falls back to the default child checks.
     */
    protected boolean isCurrentFragmentLocked() {
        SourceHolderFragment currentFragment = getCurrentSourceHolderFragment();
        return currentFragment != null ? currentFragment.isImageReady() : false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return isCurrentFragmentLocked() ? false : super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Retrieves the fragment currently shown in the carousel
     * @return the current fragment or null if no data source is set.
     */
    public SourceHolderFragment getCurrentSourceHolderFragment() {
        // The cast assumes any adapter set on this pager is a RefreshableMediaPagerAdapter; any
        // other adapter type throws ClassCastException here.
        RefreshableMediaPagerAdapter adapter = (RefreshableMediaPagerAdapter)getAdapter();
        if (adapter != null) {
            return adapter.getFragmentAt(this.getCurrentItem());
        } else {
            return null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A failure in the base interception is logged and reported as not intercepted, so the
        // event goes on to the children instead of crashing the view.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception ex) {
            AppLogger.error("BasicSourceHolderViewPager", "Catched touch exception", ex);
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both widths are cut by the page margin, e.g. 1080 with a margin of 50 becomes 1030; with
        // the default margin of 0 nothing changes.
        super.onSizeChanged(w - this.getPageMargin(), h, oldw - this.getPageMargin(), oldh);
    }
}
