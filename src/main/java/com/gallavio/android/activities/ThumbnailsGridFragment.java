/*
 * Base fragment that shows a media source's items in a RecyclerView as a list, grid or mosaic,
 * with the layout type read from the source's context. onCreate gets the shared controller and
 * subscribes to the grid controller's layout stream. onCreateView inflates the views, sets the
 * layout manager and decoration, attaches the subclass's adapter and a fast scroller, and waits
 * for the first layout pass to size the columns. The columnCount field is shared by pinch zoom,
 * the layout stream and computeColumnCount, and refreshLayout pushes it into the adapter and span
 * count. An empty view appears whenever the adapter reports zero items.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.browse.MosaicAdapter;
import com.gallavio.android.activities.browse.CompositeAdapter;
import com.gallavio.android.activities.browse.SectionSource;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.android.castdialog.MenuCastHelper;
import com.gallavio.android.DrawableRegistry;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.gallery.FastScroller;
import com.gallavio.android.source.media.gallery.DividerDecoration;
import com.gallavio.android.source.media.gallery.SpacingDecoration;
import com.gallavio.android.source.media.gallery.TimelineFastScroller;
import com.gallavio.android.source.media.gallery.GridSpacingDecoration;
import com.gallavio.android.source.media.gallery.LabelsScrollbarIndicator;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import app.messages.MessageResolver;
import app.db.SourceContext;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * Subclasses supply the adapter, the grid controller and the media source id, and they may
 * override the layout resource, the default span count and the empty view content.
 */
public abstract class ThumbnailsGridFragment extends BaseFragment implements ThumbnailsGridView {

    protected Controller                   controller;
    protected Customization                customization;
    protected MessageResolver              strings;
    protected RecyclerView                 recyclerView;
    protected TextView                     timeframeTitle;
    private   Cast                         cast;
    protected RelativeLayout               emptyView;
    /**
     * A value of -1 means the count has not been computed yet, and the next computeColumnCount
     * derives it from the measured width. Any other value is kept as it is until resetColumnCount
     * runs.
     */
    private   int                          columnCount     = -1;
    /**
     * This tag and emptySearchTag are compared by identity with emptyView's tag, so the empty view
     * is rebuilt only when its mode changes.
     */
    protected final Object                 emptyListTag    = new Object();
    protected final Object                 emptySearchTag  = new Object();
    protected final Object                 lock   = new Object();
    /**
     * Created lazily by getSettings. onDestroy releases it and clears it.
     */
    protected ThumbnailsGridViewController gridController;
    /**
     * Stored here until onCreateView forwards it to the controller, because the controller needs
     * the grid to exist first.
     */
    private   boolean                      singleSelection     = false;
    /**
     * This flag and castButtonEnabled are read only in onCreateOptionsMenu, so their setters take
     * effect only if called before the menu is built.
     */
    private   boolean                      multiselectEnabled = true;
    private   boolean                      castButtonEnabled  = true;
    private FastScroller                   scroller;
    private Disposable subscription;
    protected MenuItem                     multiselectItem;
    protected MenuItem                     layoutItem;

    protected MenuItem viewOrderItem;

    protected Drawable placeholderDrawable;

    protected abstract RecyclerView.Adapter createAdapter();
    /**
     * Sets the initial span of the grid layout. computeColumnCount also uses it as the minimum
     * column count in grid mode.
     */
    protected int                          getDefaultSpanCount() { return 3; }
    protected abstract int                 getMediaSourceId();
    /**
     * In dp. increaseColumns adds a column only if each column would then be wider than this.
     */
    private int                            getMinColumnWidth() { return 80; }
    /**
     * In dp. It is used only for the first column computation, for example 392 dp / 160 = 2
     * columns before the span-count floor is applied.
     */
    private int                            getDefaultColumnWidth() { return 160; }

    protected int getLayoutResId() { return R.layout.frafullsource; }

    /**
     * The controller is created on first use from any lifecycle callback, so the callbacks do not
     * depend on the order in which they run.
     */
    @Override
    public ThumbnailsGridViewController getSettings() {
        if (gridController == null) {
            gridController = createController();
        }
        return gridController;
    }

    public boolean isSectionIndicatorShown() {
        return false;
    }

    protected abstract ThumbnailsGridViewController createController();

    //region ==================== Life cycle ===================================

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Spreading the fingers (factor > 1) gives fewer, larger columns, and pinching (factor <
         * 1) gives more. A factor of exactly 1 changes nothing but still runs the fade refresh,
         * while 0 returns with no refresh.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if(detector.getScaleFactor()==0){
                return;
            }
            if (detector.getScaleFactor() > 1){
                decreaseColumns();
            }else if(detector.getScaleFactor() < 1){
                increaseColumns();
            }
            fadeRefresh();
        }
    }

    /**
     * Hands the map that onSaveInstanceState filled back to the controller through its saveState
     * method.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> savedState = (HashMap<String, Object>)
                    savedInstanceState.getSerializable("controller_state");
            if (savedState != null) {
                getSettings().saveState(savedState);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the open-item screen carrying RESULT_POSITION scrolls the
        // grid, and negative positions are ignored.
        if(requestCode == Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal() && resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_POSITION")){
            int position = data.getIntExtra("RESULT_POSITION", -1);
            if(position >= 0){
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLogger.debug("AndroidThumbnailsGridView", () -> "onConfigurationChanged");

        // After a rotation the width changes but is not measured yet, so the refresh waits for the
        // next layout pass. The listener removes itself so it runs once, and reset=true makes the
        // column count be recomputed from the new width.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshLayout(true);
            }
        });

        // close the options menu
        getActivity().closeOptionsMenu();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller     = Controller.getInstance();

        customization  = controller.getCustomization();
        strings   = controller.getCoreServices();

        // Inform the parent of our menu
        setHasOptionsMenu(true);
        this.cast      = CastProvider.getInstance().createCast(getActivity());

        Bundle args = getArguments();
        // The instance is retained unless the arguments carry EXTRA_NOT_RETAIN_INSTANCE set to
        // true. Missing arguments, a missing key or false all keep retention on.
        boolean retain = args == null ||
                !args.containsKey("EXTRA_NOT_RETAIN_INSTANCE") ||
                !args.getBoolean("EXTRA_NOT_RETAIN_INSTANCE", false);
        setRetainInstance(retain);
        // Each layout emission is handled on the main thread by setColumnCountAndAnimate, and
        // errors are only logged. onDestroy disposes this subscription.
        subscription = getSettings()
                .getLayoutStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setColumnCountAndAnimate, DisposableUtils.LOG_ERROR);
    }

    //endregion

    //region =================== Actions handling ==============================

    /**
     * Restore the layout manager to the original position
     */
    @Override
    public void onResume2() {
        // Scrolls back to the first item whenever this callback runs.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }
    //endregion

    //region =================== GUI creation ==================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Without an activity the menu is not inflated, and the menu item fields keep their
        // previous values.
        Activity activity = getAppCompatActivity();
        if (activity == null) {
            return;
        }

        // first, inflate the menu
        inflater.inflate(R.menu.menu_fullsource, menu);

        // configure cast button
        if (castButtonEnabled) {
            MenuItem castMenuItem = MenuCastHelper.findCastMenuItem(menu, cast);
            if (castMenuItem != null) {
                castMenuItem.setVisible(true);
            }
        } else {
            MenuCastHelper.removeCastMenuItem(menu);
        }

        // cache the placeholder drawable
        Context context = activity.getApplicationContext();
        // Registered with DrawableRegistry here and unregistered in onDestroy.
        placeholderDrawable = context.getResources().getDrawable(R.drawable.app_placeholder_unknownitem_light);
        DrawableRegistry.register(placeholderDrawable);
        // configure other buttons
        multiselectItem = menu.findItem(R.id.menuid_enter_multiselect);
        multiselectItem.setVisible(multiselectEnabled);
        layoutItem = menu.findItem(R.id.menuid_layout);
        viewOrderItem = menu.findItem(R.id.menuid_view_order);
        showLayoutItem();
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Called once from onCreateView. The grid starts with the default span count, and
     * refreshLayout later replaces it with the computed column count.
     */
    private void setGridLayout(){
        int gridThumbPadding = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(gridThumbPadding);

        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), getDefaultSpanCount());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * A single-column list with dividers. refreshLayout leaves its span untouched and updates only
     * the adapter.
     */
    private void setListLayout(){
        RecyclerView.ItemDecoration itemDecoration = new DividerDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Only the mosaic layout gets pinch-to-zoom, and it starts with two columns.
     */
    private void setMosaicLayout(){
        int mosaicThumbPadding = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);
        SpacingDecoration itemDecoration = new SpacingDecoration(mosaicThumbPadding);

        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.LayoutManager layoutManager = new NoScrollGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        ScaleGestureDetector pinchZoomDetector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        // Returning false lets the RecyclerView still handle scrolls and taps after the detector
        // has seen the event.
        recyclerView.setOnTouchListener((view, event) -> {
            pinchZoomDetector.onTouchEvent(event);
            return false;
        });
    }

    private int getWidthInDp(){
        // Converts measured pixels to dp, for example 1080 px at density 2.75 gives 392 dp. The
        // result is 0 before the view has been measured.
        float screenWidthInDp = recyclerView.getMeasuredWidth() / getResources().getDisplayMetrics().density;

        return (int)screenWidthInDp;
    }

    /**
     * Never goes below one column.
     */
    protected int decreaseColumns(){

        if(columnCount > 1) columnCount--;

        return columnCount;
    }

    protected int increaseColumns(){

       // Adds a column only if every column would stay wider than 80 dp. For example, at 392 dp
       // and 3 columns, 392/4 = 98 so the count becomes 4; at 4 columns, 392/5 = 78 so it stays 4.
       if (getWidthInDp()/(columnCount +1) > getMinColumnWidth())
            columnCount++;

        return columnCount;
    }

    protected void resetColumnCount(){
        columnCount = -1;
    }

    /**
     * Gives the column count implied by the current layout manager. For a grid it returns the
     * default span count, not the manager's current span.
     */
    private int currentSpanCount(){
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return getDefaultSpanCount();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // The two columns are there by default
            return 2;
        }
        // By default, list layout is with only one column
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout
        View viewHeader = inflater.inflate(getLayoutResId(), container, false);

        recyclerView    = viewHeader.findViewById(R.id.fullsource_gridview);
        timeframeTitle  = viewHeader.findViewById(R.id.timeframebucket_lbltitle);
        emptyView       = viewHeader.findViewById(R.id.fullsource_emptyview);
        // The section title starts hidden, and the scrollbar's section indicator controls it
        // later.
        timeframeTitle.setVisibility(View.GONE);

        // Invoke setSingleSelection only after the grid has been instantiated
        getSettings().setSingleSelection(singleSelection);

        // Register a listener to adapt the layout whenever it's needed
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The first layout pass gives a real width, so the column count is computed here
            // rather than during view creation.
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshLayout(false);
            }
        };

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // The decoration and layout manager must be in place before refreshLayout runs, because it
        // checks the manager type.
        LayoutType layoutType = getLayoutType();
        switch (layoutType) {
            case List:   setListLayout();   break;
            case Grid:   setGridLayout();   break;
            case Mosaic: setMosaicLayout(); break;
        }

        // Only onChanged is overridden, so only whole-data-set notifications update the empty
        // view. The range callbacks of AdapterDataObserver do nothing by default.
        RecyclerView.Adapter adapter =  createAdapter();
        // onChanged() is the observer's change callback. It re-evaluates the empty view whenever the
        // adapter data changes.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onDataChanged();
            }
        });
        recyclerView.setAdapter(adapter);

        // configure the scroll bar element
        RelativeLayout scrollBarPlaceHolderLayout = viewHeader.findViewById(R.id.fullsource_scrollbar_place_holder);
        // The scroller is added to the placeholder and then bound to the list so it can track the
        // scroll position.
        scroller = createScrollbar(scrollBarPlaceHolderLayout);
        scroller.setRecyclerView(recyclerView);

        // Section labels are shown only for adapters that implement SectionSource, and
        // isSectionIndicatorShown decides whether they are visible (false in this class).
        if(adapter instanceof SectionSource) {
            LabelsScrollbarIndicator mScrollbarIndicator = new LabelsScrollbarIndicator(getActivity(), timeframeTitle);
            scroller.setSectionIndicator(mScrollbarIndicator);
            updateSectionIndicator();
        }

        // On scroll, the section indicator should appear and disappear too
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scroller.onScrollStateChanged(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scroller.getOnScrollListener().onScrolled(recyclerView, dx, dy);
            }
        });

        Activity activity = getActivity();
        activity.closeOptionsMenu();
        // gridController is non-null here because getSettings was called earlier in this method.
        gridController.refreshGrid();

        return viewHeader;
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter and listener, releases and clears the controller, unregisters the
        // drawable and stops the layout subscription. The subscription must exist, so onCreate has
        // to have run.
        AppLogger.trace("AndroidThumbnailsGridView", () -> "onDestroy");
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setOnScrollListener(null);
        }
        recyclerView = null;
        gridController.release();
        gridController = null;
        DrawableRegistry.unregister(placeholderDrawable);
        subscription.dispose();
        super.onDestroy();
    }

    //endregion

    public LayoutType getLayoutType() {
        // Looked up through the source context on each call rather than cached.
        return getContentMetadata().getLayoutType();
    }

    /**
     * Dims the list to 50% over 100 ms, applies the new column count while dimmed, then fades back
     * to full opacity over 100 ms, so cells are not seen jumping.
     */
    private void fadeRefresh() {

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimation.setDuration(100);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshLayout(false);

                Animation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
                fadeInAnimation.setInterpolator(new AccelerateInterpolator());
                fadeInAnimation.setDuration(100);

                recyclerView.startAnimation(fadeInAnimation);
            }
        });

        recyclerView.startAnimation(fadeOutAnimation);
    }

    /**
     * reset=true throws away the cached count so it is recomputed from the current width. The
     * count goes to the CompositeAdapter or MosaicAdapter if the adapter is one, and to the span
     * count of grid and staggered managers. A list manager keeps one column.
     */
    protected void refreshLayout(boolean reset) {
        if(reset) resetColumnCount();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof CompositeAdapter) {
            ((CompositeAdapter)adapter).setColumnCount(computeColumnCount());
        }
        if (adapter instanceof MosaicAdapter) {
            ((MosaicAdapter)adapter).setColumns(computeColumnCount());
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            // setSpanCount sets the span count on the grid and staggered managers. The adapter is
            // then fully notified so cells rebind at the new size.
            gridLayoutManager.setSpanCount(computeColumnCount());
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;

            staggeredGridLayoutManager.setSpanCount(computeColumnCount());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The first result is cached in columnCount. For example, 392 dp gives 392/160 = 2, which
     * becomes 3 in a grid (floor 3), stays 2 in the mosaic (floor 2), and is 2 in a list (floor
     * 1).
     */
    protected int computeColumnCount() {
        if (columnCount == -1) {
            // first time we try to compute the columnCount. We use currently
            // available width on screen, and then divide it by the default column size
            columnCount = Math.max(getWidthInDp() / getDefaultColumnWidth(), currentSpanCount());
        }

        return columnCount;
    }

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    /**
     * Assumes the menu contains the layout item, which onCreateOptionsMenu has looked up.
     */
    protected void showLayoutItem() {
        layoutItem.setVisible(true);
    }

    /**
     * The null check covers calls made before the menu has been created.
     */
    protected void hideViewOrderItem() {
        if(viewOrderItem != null) viewOrderItem.setVisible(false);
    }

    public void setCastButtonEnabled(boolean castButtonEnabled) {
        this.castButtonEnabled = castButtonEnabled;
    }

    /**
     * A data change updates the empty view but rebuilds it only if its mode tag has changed.
     */
    protected void onDataChanged() {
        updateEmptyState(false);
    }

    public void setMultiselectEnabled(boolean multiselectEnabled) {
        this.multiselectEnabled = multiselectEnabled;
    }

    /**
     * Only the toolbar home button is handled here. Other items return false so other menu
     * handlers can receive them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLogger.debug("AndroidThumbnailsGridView", () -> " Selected menu item " + item.getTitle());

        boolean done = false;
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            done = true;
        }
        return done;
    }

    /**
     * The returned tag decides in updateEmptyState whether the empty view must be rebuilt.
     */
    protected Object getEmptyStateTag() {
        // A non-blank search filter counts as search mode, which affects both the empty view tag and
        // its inflation.
        if (gridController.isSearchFilterSet()) {
            return emptySearchTag;
        } else {
            return emptyListTag;
        }
    }

    /**
     * The condition groups as (settings present and filter null or empty) or empty view visible.
     * With items the entry is enabled. With no items it is disabled and greyed if either part of
     * the condition holds, and otherwise stays enabled. The title is replaced on each call so an
     * earlier grey span does not persist.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Set the multiselect items
        MenuItem multiselectItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (multiselectItem != null) {
            SpannableString spanString = new SpannableString(multiselectItem.getTitle().toString());
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
                multiselectItem.setEnabled(true);
            } else if (getSettings() != null && (getSettings().getSearchFilter() == null || getSettings().getSearchFilter().isEmpty())
                    || emptyView.getVisibility() != View.GONE) {
                multiselectItem.setEnabled(false);
                spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);
            } else {
                multiselectItem.setEnabled(true);
            }

            multiselectItem.setTitle(spanString);
        }

        hideViewOrderItem();
    }

    /**
     * The controller writes its state into the map through restoreState, and onActivityCreated
     * reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HashMap<String, Object> controllerState = new HashMap<>();
        getSettings().restoreState(controllerState );
        outState.putSerializable("controller_state", controllerState);
    }

    /**
     * Does nothing until the view and its adapter exist or after they are destroyed.
     */
    @Override
    public void refresh() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The mosaic layout gets a timeline scroller, and other layouts get a plain scroller with 10
     * px of right padding. The scroller is pinned to the right edge at full height and linked to
     * the payload if the payload is a FastScrollerContainer.
     */
    private FastScroller createScrollbar(RelativeLayout scrollBarLayout) {
        FastScroller scroller;
        if (getLayoutType() == LayoutType.Mosaic) {
            scroller = createMosaicScrollbar();
        } else {
            scroller = createListScrollbar();
        }

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scroller.setLayoutParams(params);

        scrollBarLayout.addView(scroller);
        Object payload = getPayload();
        if (payload instanceof FastScroller.FastScrollerContainer) {
            scroller.setFastScrollerContainer((FastScroller.FastScrollerContainer) payload);
        }
        return scroller;
    }

    private FastScroller createListScrollbar() {
        FastScroller scrollbar = new FastScroller(getContext());
        scrollbar.setPadding(0, 0, 10, 0);
        return scrollbar;
    }

    private FastScroller createMosaicScrollbar(){
        return new TimelineFastScroller(getContext());
    }

    /**
     * Tagging the container with emptySearchTag stops updateEmptyState from rebuilding it while
     * search mode stays on.
     */
    protected void inflateEmptyView(ViewGroup emptyParent) {
        View.inflate(getAppCompatActivity(), R.layout.vwemptysearch, emptyParent);
        emptyParent.setTag(emptySearchTag);
    }

    @Override
    public String getTitle() {
        return "ALL";
    }

    public void updateSectionIndicator() {
        scroller.setSectionIndicatorShown(isSectionIndicatorShown());
    }

    /**
     * Stores the emitted value plus one, for example 2 gives 3 columns. Because the value is no
     * longer -1, computeColumnCount keeps it, and the fade refresh applies it on the UI thread.
     */
    public void setColumnCountAndAnimate(int columns){
        columnCount = columns + 1;
        runOnUiThread2(() -> fadeRefresh());
    }

    /**
     * Shows the empty view again; true inflates it anew.
     */
    @Override
    public void setRefreshing(boolean value) {
        updateEmptyState(value);
    }

    /**
     * Runs on the UI thread and returns if the views are gone. With zero items the empty view is
     * shown and rebuilt only when its mode tag differs or a rebuild is forced. With any items it
     * is hidden.
     */
    public void updateEmptyState(boolean forceReInflater) {
        runOnUiThread2(() -> {
            if (recyclerView == null) {
                return;
            }

            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
                Object tag = getEmptyStateTag();
                if (tag != emptyView.getTag() || forceReInflater) {
                    emptyView.removeAllViews();
                    showEmptyView(emptyView);
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * If the activity is gone the runnable is dropped, so queued UI work is skipped after
     * teardown.
     */
    @Override
    public void runOnUiThread2(Runnable runnable) {
        Activity appCompatActivity = getAppCompatActivity();
        if(appCompatActivity != null){ // the activity may already be null when the ui is destroyed
            appCompatActivity.runOnUiThread(runnable);
        }
    }

    /**
     * In this class content is added only in search mode, and subclasses can override this to fill
     * the list-mode empty view.
     */
    protected void showEmptyView(ViewGroup emptyParent) {
        if (gridController.isSearchFilterSet()) {
            inflateEmptyView(emptyView);
        }
    }

    /**
     * Resolves the source context for the subclass's media source id through the controller's
     * content store.
     */
    public SourceContext getContentMetadata(){
        return AppInitializer.getInstanceForContext(getContext()).getController().getContentStore().getSourceContext(getMediaSourceId());
    }

    /**
     * Scans the adapter for the first position whose stable id equals itemId and scrolls there. If
     * no id matches, pos stays 0 and the list scrolls to the top.
     */
    @Override
    public void onProgress(long itemId) {
            if (recyclerView == null || recyclerView.getAdapter() == null) {
                return;
            }
            int pos = 0;
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            int count = adapter.getItemCount();
            for(int i = 0; i < count; i++) {
                if(adapter.getItemId(i) == itemId){
                    pos = i;
                    break;
                }
            }
            recyclerView.scrollToPosition(pos);
    }
}
