/*
 * Variant of the scrollbar-shrinking behavior whose listener passes each app-bar offset through
 * computeOffset before the base listener stores it as scrollOffset, accounting for an album cover
 * header.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import bd.com.robi.mydrive.R;

import com.google.android.material.appbar.AppBarLayout;

public class LabelsScrollbarShrinkBehavior extends ScrollbarShrinkingBehavior {
    public LabelsScrollbarShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected OffsetListener createOffsetListener() {
        return new LabelsOffsetListener();
    }

    /**
     * With a cover present, returns cover height minus toolbar height minus the absolute offset;
     * e.g. cover 600, toolbar 120, offset -100 gives 380. Without a cover, returns the absolute
     * offset.
     */
    private int computeOffset(int verticalOffset) {
        int scrollOffset = Math.abs(verticalOffset);

        RelativeLayout coverImage = coordinatorLayout.findViewById(R.id.cover_album_details);
        if(coverImage != null){
            return coverImage.getHeight() - toolbarHeight - scrollOffset;
        }
        return scrollOffset;
    }

    protected class LabelsOffsetListener extends OffsetListener {
        protected LabelsOffsetListener() {
            super();
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The base listener takes Math.abs of this value, so with cover 600, toolbar 120 and
            // offset -500 the result -20 is stored as 20.
            super.onOffsetChanged(appBarLayout, LabelsScrollbarShrinkBehavior.this.computeOffset(verticalOffset));
        }
    }
}
