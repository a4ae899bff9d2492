/*
 * Stand-in for the fast scroller library's title section indicator
 * (xyz.danoz:recyclerviewfastscroller, see AbsRecyclerViewFastScroller): a section indicator whose
 * subclass shows the section as a title.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.AbsSectionIndicator;

public abstract class SectionTitleIndicator<T> extends AbsSectionIndicator<T> {

    public SectionTitleIndicator(Context context) {
        super(context);
    }
}
