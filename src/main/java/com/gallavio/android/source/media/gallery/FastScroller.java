/*
 * Extends the library's vertical fast scroller so that dragging its handle jumps a RecyclerView to
 * a matching adapter position and shows a section label for the first visible item. Touches go
 * through FastScrollTouchListener, which turns a move inside the bar into a fraction and calls
 * scrollTo. scrollTo maps that fraction to a row-aligned position, scrolls there, refreshes the
 * label and fades the handle in. The progress calculator and the handle-position mapper are only
 * ever rebuilt together from one set of bounds, either after the handle's first layout or when the
 * height changes. setRecyclerView must run before any scrolling, because most helpers read the
 * recyclerView field and the smoothing values it seeds.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.android.activities.browse.SectionSource;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class FastScroller extends VerticalRecyclerViewFastScroller {
    /**
     * Maps a progress fraction to the handle's Y within the current bounds. It is null until
     * initScrollCalculators runs, and moveHandleToPosition does nothing while it is null.
     */
    private VerticalScreenPositionCalculator positionMapper;

    /**
     * Returned by getScrollProgressCalculator. It is replaced with a new instance whenever the
     * bounds are recomputed.
     */
    private FastScrollProgressCalculator progressCalculator;

    /**
     * Gates only showSectionIndicator; hideSectionIndicator acts either way. It defaults to false,
     * so the label stays hidden until setSectionIndicatorShown(true) is called.
     */
    private boolean indicatorShown;

    /**
     * The same object handed to the superclass in setSectionIndicator, kept here with its concrete
     * type.
     */
    private LabelsScrollbarIndicator sectionIndicator;

    /**
     * Smoothing state for computeScrollFraction. setRecyclerView seeds it from the RecyclerView,
     * and each later call replaces it with the mean of its old value and the new span-scaled
     * reading.
     */
    private float scrollRange;

    /**
     * Averaged the same way as scrollRange; it is the numerator of the returned fraction.
     */
    private float scrollOffset;

    /**
     * Set by setRecyclerView. scrollTo and the touch listener skip their work while it is null,
     * but the other helpers read it without a check.
     */
    protected RecyclerView recyclerView;

    /**
     * Optional. When it is null, toolbar requests are ignored and no header height is subtracted
     * from the bottom bounds.
     */
    private FastScrollerContainer container;

    /**
     * Consumes every touch on the scroller, since onTouch always returns true. Down hides the
     * label and fades the handle in, and moves inside the bar scroll the list. Up fades the handle
     * out, shows the label if enabled, and may toggle the toolbar when the finger lifts near
     * either end of the bar.
     */
    private class FastScrollTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // Moves above or below the bar are ignored rather than clamped, so the list
                    // stays at the last position reached inside the bar.
                    if (event.getY() > mBar.getTop()
                            && event.getY() < mBar.getBottom()){

                        if (recyclerView != null) {
                            float fraction = getScrollProgress(event);
                            scrollTo(fraction, true);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    showSectionIndicator();
                    hideScrollBucket();
                    handleTouchToolbar(event);
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    hideSectionIndicator();
                    showScrollBucket();
                    break;
                }
            }

            return true;
        }
    }

    /**
     * Supplies progress two ways: from the list's own scroll metrics, smoothed and clamped, and
     * from a touch position, adjusted by drag direction.
     */
    private class FastScrollProgressCalculator extends VerticalLinearLayoutManagerScrollProgressCalculator {

        /**
         * Y of the previous touch. It starts at 0, so the first touch usually counts as a downward
         * move.
         */
        private float lastY;

        private FastScrollProgressCalculator(VerticalScrollBoundsProvider parentBarBounds) {
            super(parentBarBounds);
        }

        @Override
        public float calculateScrollProgress(RecyclerView recyclerView) {
            // Clamped to [0, 1]: a smoothed fraction of 1.04 near the end becomes 1, and a
            // negative one becomes 0. Each call also advances the shared smoothing fields, so
            // repeated calls with no scrolling still drift toward the raw value.
            float offset = computeScrollFraction(recyclerView, getSpanCount(recyclerView));
            if (offset > 1) {
                offset = 1;
            } else if (offset < 0) {
                offset = 0;
            }
            return offset;
        }

        @Override
        public float calculateScrollProgress(MotionEvent event) {
            float progress = super.calculateScrollProgress(event);
            // Moving down or holding still returns the superclass value unchanged.
            if (lastY <= event.getY()) {
                lastY = event.getY();

                return progress;
            }

            lastY = event.getY();

            // Staggered grids keep the raw value even when moving up.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                return progress;
            }

            // When dragging upward, pulls the target back by one screenful. With 12 of 120 items
            // visible and a raw progress of 0.5, the result is 0.5 - 0.1 = 0.4.
            return progress - ((float) countVisibleItems(recyclerView) / recyclerView.getAdapter().getItemCount());
        }

        /**
         * Counts visible adapter positions from the first visible one to the last, inclusive, and
         * returns 0 when nothing is laid out.
         */
        private int countVisibleItems(RecyclerView recyclerView) {

            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            int count = lm.getChildCount();

            if (count == 0) {
                return 0;
            }

            // GridLayoutManager also takes this branch because it subclasses LinearLayoutManager,
            // so a grid counts each visible cell, not each row.
            if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                return lastVisibleItemPosition - firstVisibleItemPosition + 1;
            } else {
                // Any layout manager that is not a linear one is cast here, so it must be a
                // StaggeredGridLayoutManager.
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) lm;
                int[] lastVisiblePositions = layoutManager.findLastVisibleItemPositions((int[]) null);
                int[] firstVisiblePositions = layoutManager.findFirstVisibleItemPositions((int[]) null);

                count = 0;
                // Sums each span's visible range: spans showing 0–4 and 1–5 give 5 + 5 = 10.
                for (int i = 0; i < lastVisiblePositions.length; i++) {
                    count = count + (lastVisiblePositions[i] - firstVisiblePositions[i] + 1);
                }

                return count;
            }
        }
    }

    /**
     * Starts transparent through getStartAlpha and lets the handle draw outside the view's bounds
     * and padding.
     */
    public FastScroller(Context context) {
        super(context);

        setOnTouchListener(new FastScrollTouchListener());
        setAlpha(getStartAlpha());
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Uses findFirstVisibleItemPosition, which also counts partly visible items. For staggered
     * grids it takes the smallest first position across all spans. For a layout manager of none of
     * the three types it returns Integer.MAX_VALUE.
     */
    private int getMinFirstFullyVisiblePosition() {

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        int firstVisibleRow = Integer.MAX_VALUE;

        if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) lm;
            int[] firstVisiblePositions = layoutManager.findFirstVisibleItemPositions((int[]) null);

            for (int i = 0; i < firstVisiblePositions.length; i++) {
                if (firstVisiblePositions[i] < firstVisibleRow) {
                    firstVisibleRow = firstVisiblePositions[i];
                }
            }

        } else if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;
            firstVisibleRow = layoutManager.findFirstVisibleItemPosition();

        } else if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
            firstVisibleRow = layoutManager.findFirstVisibleItemPosition();
        }

        return firstVisibleRow;
    }

    /**
     * The adapter must implement SectionSource, or the cast throws ClassCastException.
     */
    private SectionSource.ItemInfo getFirstVisibleSection() {
        int pos = getMinFirstFullyVisiblePosition();
        return ((SectionSource) recyclerView.getAdapter()).findItemInfo(pos);
    }

    /**
     * The upper limit is the lower of the bar's bottom and this view's bottom, less the handle
     * height and a 10px margin. With bar bottom 1000, view bottom 1200 and handle 80, it is 910.
     */
    private VerticalScrollBoundsProvider getTopBounds() {
        int height = Math.min(mBar.getBottom(), getBottom()) - mHandle.getHeight() - 10;
        return new VerticalScrollBoundsProvider(mBar.getTop(), height);
    }

    /**
     * Used for the first setup after layout. The limit is this view's bottom less a 10px margin
     * and the handle height, and less the header height when the container has one: 1200 - 10 - 80
     * - 56 = 1054 with a 56px header.
     */
    private  VerticalScrollBoundsProvider getBottomBounds() {

        // keeps a 10px margin above the bottom edge
        float heightOffset = 10;

        float height = getBottom() - heightOffset - mHandle.getHeight();

        if (container != null) {
            View headerView = container.getHeaderView();

            if (headerView != null) {
                height = height - headerView.getHeight();
            }
        }

        return new VerticalScrollBoundsProvider(mBar.getTop(), height);
    }

    /**
     * Both this and isHideAllowed return true, so the fade-in and fade-out always run.
     */
    private boolean isShowAllowed() {
        return true;
    }

    private boolean isHideAllowed() {
        return true;
    }

    /**
     * Alpha applied in the constructor; 0 keeps the scroller invisible until the first fade-in.
     */
    protected float getStartAlpha() {
        return 0f;
    }

    /**
     * Shows the section label, and only when enabled by setSectionIndicatorShown.
     */
    protected void showSectionIndicator() {
        if (indicatorShown && (sectionIndicator != null)) {
            sectionIndicator.show();
        }
    }

    /**
     * Hides whatever indicatorShown says, so the label also goes away when showing it is disabled.
     */
    protected void hideSectionIndicator() {
        if (sectionIndicator != null) {
            sectionIndicator.hide();
        }
    }

    /**
     * Relabels from the first visible item; a null ItemInfo hides the indicator instead.
     */
    protected void updateSection() {
        if (sectionIndicator != null) {
            setSectionLabel(getFirstVisibleSection());
        }
    }

    protected View getScrollBucket() {
        return mHandle;
    }

    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return progressCalculator;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A real height change after the first sizing (oldh not 0) rebuilds the calculators from
        // getTopBounds and shifts the handle by the size difference. The first sizing, or a
        // width-only change, waits for the handle's next layout instead, because the handle's
        // height feeds the bounds.
        if (((oldh != h) && (oldh != 0))) {
            onCreateScrollProgressCalculator();
            scrollBucketBy(oldh - h);
        } else {
            // One-shot listener that removes itself after building the calculators from
            // getBottomBounds. Each call that reaches this branch adds a new one.
            mHandle.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    initScrollCalculators(getBottomBounds());
                    mHandle.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public void setFastScrollerContainer(FastScrollerContainer container) {
        this.container = container;
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        scrollOffset = recyclerView.computeVerticalScrollOffset();
        scrollRange = recyclerView.computeVerticalScrollRange();
    }

    @Override
    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        super.setSectionIndicator(sectionIndicator);
        this.sectionIndicator = (LabelsScrollbarIndicator) sectionIndicator;
    }

    public void setSectionIndicatorShown(boolean indicatorShown) {
        this.indicatorShown = indicatorShown;
    }

    /**
     * Does nothing without a container.
     */
    protected void setToolbarVisible(boolean visible) {
        if (container != null) {
            container.setToolbarShown(visible);
        }
    }

    /**
     * Runs on every scrollTo, so each drag step restarts the fade-in.
     */
    protected void onFastScrollStart() {
        showSectionIndicator();
        showScrollBucket();
    }

    /**
     * Cancels any running fade and fades from the current alpha to opaque over 600 ms.
     * onAnimationEnd sets the view's alpha to 1 so it stays opaque once the animation is over.
     */
    protected void showScrollBucket() {
        if (isShowAllowed()) {
            clearAnimation();
            setVisibility(VISIBLE);

            Animation animation = new AlphaAnimation(getAlpha(), 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(600);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(animation);
        }
    }

    /**
     * Fades to transparent over 600 ms, then sets alpha 0 and GONE, so the hidden scroller takes
     * no touches.
     */
    protected void hideScrollBucket() {
        if (isHideAllowed()) {
            clearAnimation();

            Animation animation = new AlphaAnimation(getAlpha(), 0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(600);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Forces VISIBLE so the fade-out is seen even if the view was gone.
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(0f);
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(animation);
        }
    }

    /**
     * Sets the handle's absolute Y with no clamping of its own.
     */
    private void setBucketY(float y) {
        getScrollBucket().setY(y);
    }

    @Override
    public void moveHandleToPosition(float progress) {
        // Ignored until the mapper exists, and ignored for negative progress.
        if (positionMapper != null) {
            if (progress >= 0) {
                setBucketY(positionMapper.getYPositionFromScrollProgress(progress));
            }
        }
    }

    /**
     * Returns whether it toggled the toolbar; the touch listener ignores the result. With bar top
     * 100 and a lift at y 105, 105 - 10 = 95 ≤ 100, so the toolbar is shown. The top check wins
     * when the bar is short enough for both checks to hold.
     */
    protected boolean handleTouchToolbar(MotionEvent event) {
        // 10px tolerance around the top and bottom edges of the bar
        float offset = 10;

        // touch at the top edge: show the toolbar
        if (event.getY() - offset <= mBar.getTop()) {
            setToolbarVisible(true);
            return true;
        }

        // touch at the bottom edge: hide the toolbar
        if (event.getY() + offset >= mBar.getBottom()) {
            setToolbarVisible(false);
            return true;
        }

        return false;
    }

    @Override
    protected void onCreateScrollProgressCalculator() {
        initScrollCalculators(getTopBounds());
    }

    /**
     * Both objects share the same bounds, so progress values and handle positions stay consistent.
     * Always replace them together.
     */
    private void initScrollCalculators(VerticalScrollBoundsProvider parentBarBounds) {
        progressCalculator = new FastScrollProgressCalculator(parentBarBounds);
        positionMapper = new VerticalScreenPositionCalculator(parentBarBounds);
    }

    /**
     * Moves the handle up by the absolute difference, whatever its sign, and clamps it to the bar.
     * With bar top 0 and bottom 1000, a handle at 500 with a 200px change moves to 300, and one at
     * 50 snaps to 0. If the move stays below the bar top but y plus the change passes the bar
     * bottom, the handle goes to the bottom: at 900, 900 + 200 = 1100, so it lands at 1000.
     */
    private void scrollBucketBy(float upY) {
        upY = Math.abs(upY);
        float topY = getScrollBucket().getY() - upY;
        float bottomY = getScrollBucket().getY() + upY;

        if (topY < mBar.getTop()) {
            setBucketY(mBar.getTop());
        } else {
            if (bottomY > mBar.getBottom()) {
                setBucketY(mBar.getBottom());
            } else {
                setBucketY(topY);
            }
        }
    }

    @Override
    public void scrollTo(float fraction, boolean fastScrollBucket) {
        if (recyclerView == null) {
            return;
        }

        int spanCount = getSpanCount(recyclerView);
        int pos = positionForFraction(fraction, spanCount);
        recyclerView.scrollToPosition(pos);
        updateSection();
        onFastScrollStart();
    }

    /**
     * Idle fades the handle and label out, and dragging or settling fades them in. The label is
     * refreshed for every state, including ones not listed.
     */
    public void onScrollStateChanged(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE: {
                hideSectionIndicator();
                hideScrollBucket();
                break;
            }

            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING: {
                showSectionIndicator();
                showScrollBucket();
                break;
            }
        }
        updateSection();
    }

    /**
     * A null ItemInfo hides the label instead of clearing its text.
     */
    private void setSectionLabel(SectionSource.ItemInfo info) {
        if (sectionIndicator != null) {
            if (info != null) {
                sectionIndicator.setSection(info.toString());
            } else {
                sectionIndicator.hide();
            }
        }
    }

    /**
     * Scales the fraction to an item index, truncates it, then rounds down to the start of its
     * row. With 103 items, 4 columns and fraction 1.0, 103 becomes 100, the first cell of the last
     * row. With 100 items, 100 stays 100, equal to the count, so it becomes 99. An empty adapter
     * yields -1.
     */
    private int positionForFraction(float fraction, int spanCount) {
        int pos = (int) (recyclerView.getAdapter().getItemCount() * fraction);
        // ensure not over scrolling past last item
        pos = pos / spanCount * spanCount;
        if (pos == recyclerView.getAdapter().getItemCount()){
            pos--;
        }

        return pos;
    }

    /**
     * All three metrics are scaled by the span count. Only offset and range are smoothed: a jump
     * in offset from 0 to 400 reads as 200 on the first call and 300 on the next. Extent is used
     * raw.
     */
    private float computeScrollFraction(RecyclerView recyclerView, int spanCount) {
        float offset = recyclerView.computeVerticalScrollOffset() * spanCount;
        float extent = recyclerView.computeVerticalScrollExtent() * spanCount;
        float range = recyclerView.computeVerticalScrollRange() * spanCount;

        // averaged with the previous values to smooth the progress
        scrollOffset = (scrollOffset + offset) / 2f;
        scrollRange = (scrollRange + range) / 2f;

        return scrollOffset / (scrollRange - extent);
    }

    /**
     * Staggered and regular grids report their span count; any other layout manager counts as one
     * column.
     */
    private int getSpanCount(RecyclerView recyclerView) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) lm;
            return layoutManager.getSpanCount();

        } else if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;
            return layoutManager.getSpanCount();
        }

        return 1;
    }

    /**
     * Host hooks: setToolbarShown receives the edge-touch toolbar requests, and getHeaderView's
     * height is subtracted from the bottom bounds.
     */
    public interface FastScrollerContainer {
        void setToolbarShown(boolean shown);
        View getHeaderView();
    }
}
