/*
 * CoordinatorLayout behavior that sets a scrollbar placeholder's bottom margin to the toolbar
 * height minus how far the app bar has scrolled. On each dependency change it refreshes the
 * coordinator reference, drops cached views once the placeholder no longer overlaps the
 * coordinator, attaches an offset listener to the app bar, and, for an AppBarLayout dependency,
 * reads the toolbar height and sets the margin. The offset listener only records scrollOffset, so
 * the margin uses the value recorded before the next dependency change. Subclasses supply their
 * own listener through createOffsetListener.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import bd.com.robi.mydrive.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ScrollbarShrinkingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
    /**
     * Created lazily by getOffsetListener and nulled on detach, so a fresh one is made when the
     * listener is attached again.
     */
    protected OffsetListener offsetListener;
    private RelativeLayout scrollbarPlaceholder;
    /**
     * Last absolute app-bar offset, written by OffsetListener and read by updateBottomMargin.
     */
    protected int scrollOffset;
    private AppBarLayout appBar;
    /**
     * Height of R.id.toolbar, read at the last AppBarLayout dependency change.
     */
    protected int toolbarHeight;
    protected CoordinatorLayout coordinatorLayout;

    public ScrollbarShrinkingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OffsetListener getOffsetListener() {
        if (offsetListener == null) {
            offsetListener = createOffsetListener();
        }
        return offsetListener;
    }

    /**
     * Checks each child of the fragment container for an overlapping placeholder; if several
     * match, the last one is kept.
     */
    private void findScrollbarPlaceholder() {
        ViewGroup contentContainer = coordinatorLayout.getRootView().findViewById(R.id.common_fragmentcontainer);
        if (contentContainer != null) {
            int count = contentContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View container = contentContainer.getChildAt(i);
                View placeholder = container.findViewById(R.id.fullsource_scrollbar_place_holder);
                if (isPlaceholderVisible(placeholder)) {
                    scrollbarPlaceholder = (RelativeLayout) placeholder;
                }
            }
        }
    }

    private void attachAppBarListener() {
        // Looks in the coordinator first and falls back to the fragment-container search when that
        // placeholder is missing or does not overlap.
        if (scrollbarPlaceholder == null) {
            scrollbarPlaceholder = coordinatorLayout.findViewById(R.id.fullsource_scrollbar_place_holder);
            if (!isPlaceholderVisible(scrollbarPlaceholder)) {
                findScrollbarPlaceholder();
            }
        }

        // The listener is added once per cached appBar; clearReferences resets appBar so attaching
        // happens again after a reset.
        if (appBar == null) {
            appBar = coordinatorLayout.findViewById(R.id.appbar);
            appBar.addOnOffsetChangedListener(getOffsetListener());
        }
    }

    private void resetIfDetached() {
        // Overlap with the coordinator is the attachment test; a null or non-overlapping
        // placeholder removes the listener and clears both cached views.
        if (!isPlaceholderVisible(scrollbarPlaceholder)) {
            detachAppBarListener();
            clearReferences();
        }
    }

    private void clearReferences() {
        scrollbarPlaceholder = null;
        appBar = null;
    }

    private void detachAppBarListener() {
        if (appBar != null) {
            appBar.removeOnOffsetChangedListener(getOffsetListener());
        }
        // With this nulled, the next attach creates a new listener via createOffsetListener.
        offsetListener = null;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // Both bottom navigation and app bar changes trigger onDependentViewChanged, but only app
        // bar changes adjust the margin.
        return dependency instanceof BottomNavigationView ||
                dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        setCoordinatorLayout(parent);
        boolean dependent = false;
        // Reset runs before attach so a stale placeholder is dropped before lookup, and attach
        // runs before onAppBarFound so the margin goes to the current placeholder.
        resetIfDetached();
        attachAppBarListener();
        dependent = onAppBarFound(child, dependency);
        return dependent;
    }

    private boolean isPlaceholderVisible(View placeholder) {
        // A null view or a null coordinator counts as not visible.
        return placeholder != null && coordinatorLayout != null && coordinatorLayout.doViewsOverlap(coordinatorLayout, placeholder);
    }

    private void updateBottomMargin(CoordinatorLayout parent, ViewGroup child) {
        if (scrollbarPlaceholder != null) {
            // E.g. toolbar 120 and offset 40 give a bottom margin of 80; an offset above 120 gives
            // a negative margin.
            int margin = toolbarHeight - scrollOffset;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollbarPlaceholder.getLayoutParams();
            params.setMargins(0, 0, 0, margin);
            scrollbarPlaceholder.setLayoutParams(params);
        }
    }

    protected OffsetListener createOffsetListener() {
        return new OffsetListener();
    }

    private void setCoordinatorLayout(CoordinatorLayout newLayout) {
        if (coordinatorLayout != newLayout) {
            coordinatorLayout = newLayout;
        }
    }

    private boolean onAppBarFound(ViewGroup child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            View toolbar = dependency.findViewById(R.id.toolbar);
            // The height is read on each change, and returning true tells the coordinator that the
            // child's layout was changed.
            toolbarHeight = toolbar.getHeight();
            updateBottomMargin(coordinatorLayout, child);
            return true;
        }
        return false;
    }

    protected class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only records the magnitude; no layout is requested here.
            scrollOffset = Math.abs(verticalOffset);
        }
    }
}
