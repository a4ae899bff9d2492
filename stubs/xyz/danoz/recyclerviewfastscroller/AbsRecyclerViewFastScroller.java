/*
 * Stand-in for the RecyclerView fast scroller library (xyz.danoz:recyclerviewfastscroller 0.1.3),
 * whose served AAR is built on android.support.v7 RecyclerView and so can't be used with androidx
 * here. The same classes and members, on androidx.recyclerview.widget.RecyclerView: a bar with a
 * handle that follows the list's scroll progress (through getOnScrollListener) and scrolls the list
 * to the touched position when dragged, and an optional section indicator. The layout is
 * getLayoutResourceId(); its bar and handle are the views with the ids scroll_bar and
 * scroll_handle, and when that id is 0 a thin bar and a handle are built in code, as the library's
 * own layout has them. It reads no custom XML attributes. Only the members that the app calls or
 * overrides are here.
 */
package xyz.danoz.recyclerviewfastscroller;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public abstract class AbsRecyclerViewFastScroller extends FrameLayout {

    protected final View mBar;
    protected final View mHandle;

    private RecyclerView mRecyclerView;
    private SectionIndicator mSectionIndicator;

    protected RecyclerView.OnScrollListener mOnScrollListener;

    public AbsRecyclerViewFastScroller(Context context) {
        super(context);

        View bar;
        View handle;
        int layoutResource = getLayoutResourceId();
        if (layoutResource != 0) {
            inflate(context, layoutResource, this);
            bar = findViewById(getResources().getIdentifier("scroll_bar", "id", context.getPackageName()));
            handle = findViewById(getResources().getIdentifier("scroll_handle", "id", context.getPackageName()));
        } else {
            int verticalPadding = dp(18);
            setPadding(getPaddingLeft(), verticalPadding, getPaddingRight(), verticalPadding);

            bar = new View(context);
            bar.setBackgroundColor(Color.DKGRAY);
            addView(bar, new LayoutParams(dp(1), LayoutParams.MATCH_PARENT, Gravity.CENTER));

            handle = new View(context);
            handle.setBackgroundColor(Color.DKGRAY);
            addView(handle, new LayoutParams(dp(6), dp(32), Gravity.CENTER_HORIZONTAL));
        }
        mBar = bar;
        mHandle = handle;

        setOnTouchListener(new FastScrollerTouchListener(this));
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        mSectionIndicator = sectionIndicator;
    }

    public SectionIndicator getSectionIndicator() {
        return mSectionIndicator;
    }

    /**
     * Scrolls the list to the item at the given progress (0 to 1) of its length.
     */
    public void scrollTo(float scrollProgress, boolean fromTouch) {
        int position = getPositionFromScrollProgress(scrollProgress);
        mRecyclerView.scrollToPosition(position);

        if (mSectionIndicator != null) {
            mSectionIndicator.setProgress(scrollProgress);
        }
    }

    private int getPositionFromScrollProgress(float scrollProgress) {
        return (int) (mRecyclerView.getAdapter().getItemCount() * scrollProgress);
    }

    /**
     * A listener that moves the handle to the list's scroll progress; the app hands it the list's
     * scroll events.
     */
    public RecyclerView.OnScrollListener getOnScrollListener() {
        if (mOnScrollListener == null) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    float scrollProgress = 0;
                    ScrollProgressCalculator scrollProgressCalculator = getScrollProgressCalculator();
                    if (scrollProgressCalculator != null) {
                        scrollProgress = scrollProgressCalculator.calculateScrollProgress(recyclerView);
                    }
                    moveHandleToPosition(scrollProgress);
                }
            };
        }
        return mOnScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getScrollProgressCalculator() == null) {
            onCreateScrollProgressCalculator();
        }

        // keeps the handle in step with the list after each layout
        float scrollProgress = getScrollProgressCalculator().calculateScrollProgress(mRecyclerView);
        moveHandleToPosition(scrollProgress);
    }

    protected abstract void onCreateScrollProgressCalculator();

    /**
     * The scroll progress (0 to 1) that a touch at the event's position stands for.
     */
    public float getScrollProgress(MotionEvent event) {
        TouchableScrollProgressCalculator scrollProgressCalculator = getScrollProgressCalculator();
        if (scrollProgressCalculator != null) {
            return scrollProgressCalculator.calculateScrollProgress(event);
        }
        return 0;
    }

    protected abstract int getLayoutResourceId();

    protected abstract TouchableScrollProgressCalculator getScrollProgressCalculator();

    public abstract void moveHandleToPosition(float scrollProgress);
}
