/*
 * Pages through collection item previews held by a CollectionPagerAdapter, with a 50 pixel page
 * margin. While the preview at the current item reports isImageLoaded as true, canScroll answers
 * false, so nested children are not treated as scrollable. The page margin is also taken off the
 * widths handed to the base size handling.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.browse.CollectionPagerAdapter;

public class CollectionItemPreviewViewPager extends ViewPager {

    public CollectionItemPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The same margin is subtracted from the width in onSizeChanged.
        setPageMargin(50);
    }

    protected boolean isCurrentPreviewLocked() {
        CollectionItemPreviewFragment currentFragment = getCurrentCollectionItemPreviewFragment();
        // With no adapter or no fragment the preview counts as unlocked, and the default scroll
        // checks apply.
        return currentFragment != null ? currentFragment.isImageLoaded() : false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return isCurrentPreviewLocked() ? false : super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Retrieves the fragment currently shown in the carousel
     * @return the current fragment or null if no data source is set.
     */
    public CollectionItemPreviewFragment getCurrentCollectionItemPreviewFragment() {
        CollectionPagerAdapter adapter = (CollectionPagerAdapter)getAdapter();
        if (adapter != null) {
            // The adapter must only hold CollectionItemPreviewFragment instances at these
            // positions, or this cast throws.
            return (CollectionItemPreviewFragment)adapter.getFragment(this.getCurrentItem());
        } else {
            return null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: w=720 with the 50 pixel margin set in the constructor gives 670.
        super.onSizeChanged(w - this.getPageMargin(), h, oldw - this.getPageMargin(), oldh);
    }

}
