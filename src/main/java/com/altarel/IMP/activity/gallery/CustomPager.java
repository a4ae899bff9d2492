/*
 * Gates all of the pager's own touch handling on one flag. While the flag is false, ViewPager
 * never sees a touch, so swipes do nothing and the page changes only when code sets it.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager whose swiping can be turned off, so only its tabs change the page.
 */
public class CustomPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is off, the short-circuit skips super, so the pager never takes the gesture
        // from its children and never starts a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
