/*
 * Stand-in for the fast scroller library's section indicator base (xyz.danoz:recyclerviewfastscroller,
 * see AbsRecyclerViewFastScroller): a view that moves along its parent's height with the scroll
 * progress and fades in and out.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;

public abstract class AbsSectionIndicator<T> extends FrameLayout implements SectionIndicator<T> {

    private static final int ANIMATION_DURATION = 200;

    private VerticalScreenPositionCalculator mScreenPositionCalculator;

    public AbsSectionIndicator(Context context) {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mScreenPositionCalculator == null && getParent() instanceof View) {
            View parent = (View) getParent();
            mScreenPositionCalculator = new VerticalScreenPositionCalculator(
                    new VerticalScrollBoundsProvider(parent.getY(), parent.getY() + parent.getHeight() - getHeight()));
        }
    }

    @Override
    public void setProgress(float progress) {
        // not placed before it has been laid out in a parent
        if (mScreenPositionCalculator != null) {
            setY(mScreenPositionCalculator.getYPositionFromScrollProgress(progress));
        }
    }

    @Override
    public void animateAlpha(float targetAlpha) {
        animate().cancel();
        animate().alpha(targetAlpha).setDuration(ANIMATION_DURATION);
    }

    @Override
    public abstract void setSection(T object);
}
