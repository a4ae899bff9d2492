/*
 * Sets the column count of a RecyclerView grid and lets a pinch gesture step a zoom level. The
 * constructor feeds touches to a scale detector and schedules a one-shot refreshLayout after the
 * first layout pass. A finished pinch changes zoomLevel, then animateFade dims the list, calls
 * refreshLayout while it is dimmed and fades it back. refreshLayout takes the count from the
 * subclass's getSpanCount and pushes it to the adapter and to grid or staggered layout managers.
 * The owner must forward onConfigurationChanged to get a refresh with the zoom reset.
 */
package app.media.recycler;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.ui.common.adapter.ViewTypeListener;
import com.gallavio.util.AppLogger;

public abstract class RecyclerViewLayoutChangeListener {

    private final RecyclerView recyclerView;

    /**
     * -1 means no zoom level has been chosen yet. zoomIn seeds it from getSpanCount before
     * stepping, and resetZoom puts it back to -1.
     */
    int zoomLevel = -1;

    final Activity activity;

    public RecyclerViewLayoutChangeListener(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(activity, new PinchScaleListener());
        // Returning false leaves the event unconsumed, so the RecyclerView still scrolls and
        // handles taps after the detector has seen it.
        recyclerView.setOnTouchListener((view, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return false;
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the refresh runs only once, when the
                // measured width is already known.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshLayout(false);
            }
        });
    }

    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            try {
                // A zero factor returns early, so no animation or refresh starts.
                if(detector.getScaleFactor() == 0) {
                    return;
                }

                // Spreading the fingers (factor above 1) lowers the level through zoomOut, and
                // pinching in (below 1) may raise it through zoomIn. A factor of exactly 1 changes
                // nothing but still fades.
                if (detector.getScaleFactor() > 1) {
                    zoomOut();
                } else if (detector.getScaleFactor() < 1) {
                    zoomIn();
                }

                animateFade();
            } catch (Exception e) {
                AppLogger.error("RecyclerViewLayoutChangeListener", () -> "Error Scaling recycler layout",e);
            }
        }
    }
    private void animateFade() {
        Animation fadeAnimation = new AlphaAnimation(1, 0.5f);
        fadeAnimation.setInterpolator(new DecelerateInterpolator());
        fadeAnimation.setDuration(100);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshLayout(false);
                // Fade in
                Animation fadeAnimation = new AlphaAnimation(0.5f, 1);
                fadeAnimation.setInterpolator(new AccelerateInterpolator());
                fadeAnimation.setDuration(100);
                recyclerView.startAnimation(fadeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        recyclerView.startAnimation(fadeAnimation);
    }

    /**
     * Converts measured pixels to dp and truncates, so 1080 px at density 3.0 gives 360 dp.
     */
    int getAvailableWidthDp() {
        return (int) (recyclerView.getMeasuredWidth() / activity.getResources().getDisplayMetrics().density);
    }

    protected int zoomIn() {
        if(zoomLevel == -1) {
            zoomLevel = getSpanCount();
        }
        // The level steps up only while each of zoomLevel + 1 columns stays wider than 80 dp. With
        // 360 dp, level 3 becomes 4 (360/4 = 90), but level 4 stays (360/5 = 72).
        if(getAvailableWidthDp() / (zoomLevel + 1) > getMaxItemWidth()) {
            zoomLevel++;
        }
        return zoomLevel;
    }

    protected int zoomOut() {
        // The level never drops below 1, and from -1 (unset) nothing changes.
        if(zoomLevel > 1) {
            zoomLevel--;
        }
        return zoomLevel;
    }

    protected void resetZoom(){
        zoomLevel = -1;
    }

    private int getMaxItemWidth() {
        return 80;
    }

    public static RecyclerViewLayoutChangeListener create(Activity activity, RecyclerView recyclerView, int portrait, int landscape) {
        return new OrientationSpanListener(activity, recyclerView, portrait, landscape);
    }

    public static RecyclerViewLayoutChangeListener createDefault(Activity activity, RecyclerView recyclerView) {
        return create(activity, recyclerView, 1, 2);
    }

    protected abstract int getSpanCount();

    public void onConfigurationChanged(Configuration newConfig) {
        // The new width is measured only on the next layout pass, so the refresh waits for it and
        // resets the zoom.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshLayout(true);
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void refreshLayout(boolean reset) {
        if (reset) {
            resetZoom();
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter instanceof ViewTypeListener) {
            ((ViewTypeListener) adapter).setViewType(getSpanCount());
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getSpanCount());
            // notifyDataSetChanged rebinds every item so each takes the new column width. Other
            // layout managers get no span change.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getSpanCount());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
