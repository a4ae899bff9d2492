/*
 * Stand-in for the fast scroller library's touch listener (xyz.danoz:recyclerviewfastscroller,
 * see AbsRecyclerViewFastScroller): a touch or drag on the scroller scrolls the list to the touched
 * position and moves the handle there; the section indicator fades in on touch and out on release.
 */
package xyz.danoz.recyclerviewfastscroller;

import android.view.MotionEvent;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

class FastScrollerTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewFastScroller mFastScroller;

    public FastScrollerTouchListener(AbsRecyclerViewFastScroller fastScroller) {
        mFastScroller = fastScroller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        SectionIndicator sectionIndicator = mFastScroller.getSectionIndicator();
        showOrHideIndicator(sectionIndicator, event);

        float scrollProgress = mFastScroller.getScrollProgress(event);
        mFastScroller.scrollTo(scrollProgress, true);
        mFastScroller.moveHandleToPosition(scrollProgress);
        return true;
    }

    private void showOrHideIndicator(SectionIndicator sectionIndicator, MotionEvent event) {
        if (sectionIndicator == null) {
            return;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sectionIndicator.animateAlpha(1f);
                return;
            case MotionEvent.ACTION_UP:
                sectionIndicator.animateAlpha(0f);
        }
    }
}
