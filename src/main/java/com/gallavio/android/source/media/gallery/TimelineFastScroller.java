/*
 * Shows a draggable fast-scroll handle beside a timeline RecyclerView and fades it out two seconds
 * after scrolling stops. The constructor clips the handle background, gives handle touches to
 * HandleTouchListener and clears the scroller's own touch listener. dispatchTouchEvent claims a
 * gesture only when its DOWN lands on the handle, then forwards MOVE and UP to the handle with Y
 * shifted and clamped. The recycler's scroll listener and the handle listener share showRunnable
 * and hideRunnable, so scrolling or dragging restarts one shared hide timer. A layout listener
 * hides the scroll bucket when the content is short.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

public class TimelineFastScroller extends FastScroller {

    private final LinearLayout scrollHandleWrapper;

    public TimelineFastScroller(Context context) {
        super(context);

        ClipDrawable handleBackground = new ClipDrawable(
                getResources().getDrawable(R.drawable.timeline_scroll_handle_background),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // A ClipDrawable level runs from 0 to 10000, so 9000 draws the left 90% of the
        // background's width.
        handleBackground.setLevel(9000);
        mHandle.setBackground(handleBackground);
        mHandle.setOnTouchListener(new HandleTouchListener());
        scrollHandleWrapper = findViewById(R.id.timeline_scroll_handle_wrapper);
        // Drops any touch listener set on the scroller view, so touches on it reach only
        // dispatchTouchEvent and the handle's listener.
        setOnTouchListener(null);

        setVisibility(VISIBLE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_timeline_fastscroller;
    }

    @Override
    protected View getScrollBucket() {
        return scrollHandleWrapper;
    }

    @Override
    protected void onFastScrollStart() {
        showSectionIndicator();
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);

        // The listener is added to the field set by super.setRecyclerView, so it must come after
        // that call.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Only movements of more than 10 pixels in one callback count: dy = 4 changes
                // nothing, dy = -25 shows the bucket and restarts the timer.
                if (Math.abs(dy) > 10) {
                    // An alpha of exactly 0 means the scroller is faded out; only then is
                    // showRunnable posted, so it is not posted again while visible.
                    if (Float.compare(getAlpha(), 0.f) == 0) {
                        post(showRunnable);
                    }

                    // Removing the pending hide first means each large scroll moves the hide to
                    // 2000 ms after the latest one.
                    removeCallbacks(hideRunnable);
                    postDelayed(hideRunnable, 2000L);

                }
            }
        });

        // Runs after every layout pass, so the bucket's visibility follows changes in content
        // size.
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                updateHandleVisibility();
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        // Every touch is re-centred on the handle and clamped first for the drag; the hit test
        // uses the original Y.
        MotionEvent ev = adjustTouchY(evt);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return isTouchInHandle(evt);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                return mHandle.dispatchTouchEvent(ev);
        }
        // Other actions, such as CANCEL, are consumed without being forwarded to the handle.
        return true;
    }


    // Centers the touch on the handle and clamps it to the track bounds
    private MotionEvent adjustTouchY(MotionEvent evt) {
        // Shifts the touch up by half the handle height so the handle's middle follows the finger.
        // For example, with a 40 px handle and touch Y 300, Y becomes 280. If the bar's top is 50
        // and the touch Y is 60, the shifted 40 is raised to 50. Anything past the bar's bottom is
        // lowered to it.
        float newY = evt.getY() - (mHandle.getHeight() / 2);

        if(newY < mBar.getTop()) {
            newY = mBar.getTop();
        } else if (newY > mBar.getBottom()) {
            newY = mBar.getBottom();
        }

        // The copy keeps the down time, event time, action, X and meta state; only Y changes.
        return MotionEvent.obtain(evt.getDownTime(), evt.getEventTime(),
                evt.getAction(), evt.getX(), newY, evt.getMetaState());
    }

    private void updateHandleVisibility() {
        if (recyclerView != null) {
            int numOfItemsOnScreen = 2;
            // The bucket shows only when the content is more than twice the recycler's height.
            // With a height of 1000, a range of 2500 shows it and 1800 hides it.
            if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight() * numOfItemsOnScreen) {
                scrollHandleWrapper.setVisibility(VISIBLE);
            } else {
                scrollHandleWrapper.setVisibility(GONE);
            }
        }
    }

    /**
     * IDLE hides the section indicator and DRAGGING or SETTLING shows it; updateSection runs for
     * every state, including ones not listed.
     */
    @Override
    public void onScrollStateChanged(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                hideSectionIndicator();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                showSectionIndicator();
                break;
        }
        updateSection();
    }

    private class HandleTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // DOWN does nothing, but the listener's true return keeps the handle receiving the
                // rest of the gesture.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Float.compare(getAlpha(), 0.f) == 0) {
                        post(showRunnable);
                    }
                    // Cancels any pending hide so the handle cannot fade in the middle of a drag.
                    removeCallbacks(hideRunnable);
                    scrollTo(getScrollProgress(event), true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Depending on handleTouchToolbar, the hide runs at once or is delayed 2000
                    // ms.
                    if(handleTouchToolbar(event)) {
                        post(hideRunnable);
                    } else {
                        postDelayed(hideRunnable, 2000L);
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Hides both the section indicator and the scroll bucket; it is posted on handle release and,
     * delayed, after large scrolls.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSectionIndicator();
            hideScrollBucket();
        }
    };

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showScrollBucket();
        }
    };


    /**
     * getHitRect gives the handle's bounds in its parent's coordinates, so the touch is shifted by
     * the bucket's position before the test.
     */
    private boolean isTouchInHandle(MotionEvent ev) {
        Rect handleRect = new Rect();
        mHandle.getHitRect(handleRect);
        return handleRect.contains((int)(ev.getX() - getScrollBucket().getX()),
                (int)(ev.getY() - getScrollBucket().getY()));
    }
}
