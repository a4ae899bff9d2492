/*
 * Lets the user preview filters on a scaled-down copy of the editor's bitmap and then applies the
 * chosen filter to the full-size bitmap. Once the image view has been laid out, applyBitmap builds
 * the preview and the filter adapter. Item clicks store the selected filter and queue a render on
 * a single background thread; its output reaches the UI through one reused updater runnable.
 * Holding the image shows the unfiltered preview, and releasing it re-renders. Confirm filters the
 * full bitmap on its own thread and reports the bitmap or error to the host, while onDetach tears
 * the render pipeline down.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.FilterProcessor;
import com.altarel.IMP.photoeditor.filters.RealTimesFilterAdapter;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.widget.FadingProgressBar;

import app.curation.BitmapUtils;
import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FiltersFragment
        extends PhotoEditorFragment
        implements RealTimesFilterAdapter.FilterItemClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView imageView;
    private View progressFrame;
    private FadingProgressBar progressView;
    private RecyclerView filterList;

    /**
     * Set by onGlobalLayout and cleared in onPause. While it is false, applyBitmap only stores the
     * source, because the view's size is not yet known.
     */
    private boolean layoutReady;

    // Filter to apply on release
    private RealTimesFilter selectedFilter;
    private ArrayList<RealTimesFilter> filters;
    /**
     * Full-size bitmap from the host. Confirm filters this one.
     */
    private Bitmap sourceBitmap;
    /**
     * Scaled copy used for live rendering, the filter adapter and the hold-to-compare view. It is
     * recycled in onDetach.
     */
    private Bitmap previewBitmap;
    private View originalIndicator;
    // Background rendering pool
    private RealTimesFilterAdapter filterAdapter;
    private ExecutorService executor;
    private FilterBitmapUpdater bitmapUpdater;
    private Runnable renderTask;
    /**
     * Handle to the latest submitted render, kept so a newer request can cancel it.
     */
    private Future<?> renderFuture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate( R.layout.photo_filters_view, container, false );

        view.setClickable( true );

        progressFrame = view.findViewById( R.id.progress_frame );
        progressView = (FadingProgressBar) view.findViewById( R.id.progress_view );

        TextView title = (TextView) view.findViewById( R.id.editor_title_view );
        title.setText( R.string.rt_photo_editor_filters );

        view.findViewById( R.id.cancel_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoEditor.onEditResultCancel();
            }
        } );

        hideButtonsExceptConfirm( view );
        View confirmButton = view.findViewById( R.id.confirm_button );

        // The dialog starts with the unfiltered choice, so confirming without picking a filter
        // still runs FilterProcessor with ORIGINAL.
        selectedFilter = RealTimesFilter.ORIGINAL;
        confirmButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible( true );

                // Disabling the button keeps repeated taps from starting more processing threads.
                v.setEnabled( false );
                new Thread( new Runnable() {
                    @Override
                    public void run() {

                        Bitmap b = null;
                        Exception e = null;

                        try {
                            // Detaching the adapter listener stops item clicks from changing
                            // selectedFilter while the full-size bitmap is being processed.
                            filterAdapter.setListener( null );
                            // Any exception is caught and passed to onEditResult together with a
                            // null bitmap, so the host always receives exactly one result.
                            b = FilterProcessor.apply( sourceBitmap, selectedFilter, getContext().getApplicationContext() );

                        } catch (Exception e1) {
                            e = e1;

                        }

                        if (photoEditor != null) {
                            // The filter is recorded on the broadcast event whether or not
                            // processing succeeded.
                            photoEditor.getBroadcastEvent().addFilter( selectedFilter );

                            final Bitmap result = b;
                            final Exception resultError = e;
                            photoEditor.postOnUI( new Runnable() {
                                @Override
                                public void run() {
                                    if (photoEditor != null) {
                                        photoEditor.onEditResult( result, resultError );
                                    }
                                }
                            } );

                        }

                    }
                } ).start();

            }

        } );

        imageView = (ImageView) view.findViewById( R.id.imageView );

        originalIndicator = view.findViewById( R.id.originalPhotoIndicator );

        imageView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Show original bitmap
                        imageView.setImageBitmap( previewBitmap );
                        originalIndicator.setVisibility( View.VISIBLE );
                        return true;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Show previews bitmap(s) again
                        originalIndicator.setVisibility( View.GONE );
                        // Releasing the image re-renders from scratch with the current filter
                        // rather than restoring a cached rendered bitmap.
                        scheduleRender();
                        return true;
                    }
                }

                // Other actions, such as moves, are not consumed.
                return false;
            }
        } );

        setupFilterList( view );
        setProgressVisible( true );
        // A single worker runs renders one at a time in submission order. Combined with
        // cancellation in scheduleRender, the most recent request is the one whose output is shown
        // last.
        executor = Executors.newSingleThreadExecutor();
        bitmapUpdater = new FilterBitmapUpdater( FiltersFragment.this );

        // Create a runnable only once it will set the bitmap rather than a new per item runnable
        renderTask = new Runnable() {
            @Override
            public void run() {

                // previewBitmap and selectedFilter are read when the task runs, not when it is
                // submitted, so a queued render uses the newest selection.
                Bitmap b = FilterProcessor.apply( previewBitmap, selectedFilter, getContext().getApplicationContext() );

                final EditorHost editorHost = photoEditor;
                if (editorHost != null) {
                    // The shared updater holds only one bitmap. If two renders finish before the
                    // UI runs it, the later bitmap is the one displayed.
                    bitmapUpdater.setBitmap( b );
                    editorHost.postOnUI( bitmapUpdater );

                }

            }
        };

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (filterAdapter != null) {
            filterAdapter.clearPreviewCache();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // first cancel any pending or running work
        if (renderFuture != null) {
            // cancel(true) interrupts a running render, but FilterProcessor may still finish. That
            // is why bitmapUpdater is cleared next, so a late post finds no owner and does
            // nothing.
            renderFuture.cancel( true );
            renderFuture = null;
        }

        // then get rid of the executor service
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        // clear out references
        if (bitmapUpdater != null) {
            bitmapUpdater.clear();
            bitmapUpdater = null;
        }

        renderTask = null;

        // then recycle the preview bitmap
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

    }

    @Override
    public void onFilterItemClick(RealTimesFilter filter) {
        selectedFilter = filter;

        // mark the filter as selected in the adapter
        filterAdapter.selectFilter( filter );

        // re-render the preview with the selected filter
        scheduleRender();

    }

    @Override
    public void onGlobalLayout() {
        // Each layout pass sets this and posts applyBitmap. applyBitmap then removes this
        // listener, so the preview is built once per resume.
        layoutReady = true;

        if (photoEditor != null) {
            photoEditor.postOnUI( new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        applyBitmap( photoEditor.getBitmap() );
                    }

                }
            } );

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Without removing the listener, a layout pass while paused would rebuild the preview.
        // onResume re-registers it.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
        layoutReady = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener( this );

    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean animate) {
        applyBitmap( bitmap );
    }

    // Private methods --------------------------------------------------------------------------------------------------------------------------------------------------

    private void displayRendered(Bitmap bitmap) {
        // Output arriving after detach, or a null bitmap, is ignored.
        if (!isDetached() && imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap( bitmap );
            }

        }

    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // The source is kept even before layout, so the later post from onGlobalLayout reads the
        // host's bitmap and builds the preview then.
        sourceBitmap = bitmap;

        if (!layoutReady)
            return;

        imageView.getViewTreeObserver().removeOnGlobalLayoutListener( FiltersFragment.this );

        // The preview fits a box at 70% of the view. A 1000x800 view, for example, gives a 700x560
        // target box.
        final float PREVIEW_SIZE_SCALE = 0.7f;
        final int target_width = (int) (imageView.getWidth() * PREVIEW_SIZE_SCALE);
        final int targetHeight = (int) (imageView.getHeight() * PREVIEW_SIZE_SCALE);

        previewBitmap = BitmapUtils.scaleToFit( sourceBitmap, target_width, targetHeight );
        imageView.setImageBitmap( previewBitmap );

        // The adapter is rebuilt around the new preview, replacing any earlier one along with its
        // click listener registration.
        filterAdapter = new RealTimesFilterAdapter( previewBitmap, filters, 0, this );
        filterList.setAdapter( filterAdapter );

        setProgressVisible( false );
    }

    private void scheduleRender() {

        // Cancel any queued work
        if (renderFuture != null) {
            // Cancelling with interruption drops a queued render and signals a running one, so
            // only the newest request tends to reach the screen.
            renderFuture.cancel( true );
        }

        renderFuture = executor.submit( renderTask );

    }

    private void setProgressVisible(boolean visible) {
        progressFrame.setVisibility( visible ? View.VISIBLE : View.GONE );

        if (visible) {
            progressView.show();

        } else {
            progressView.hide();

        }

    }

    private void setupFilterList(View view) {
        filterList = (RecyclerView) view.findViewById( R.id.recyclerView );
        filterList.setLayoutManager( new LinearLayoutManager( view.getContext(), LinearLayoutManager.HORIZONTAL, false ) );

        // All enum values are listed, in declaration order.
        filters = new ArrayList<>();
        for (RealTimesFilter filter : RealTimesFilter.values()) {
            filters.add( filter );

        }

        PlaceholderCache.loadResources( getContext() );
    }

    // Nested classes ---------------------------------------------------------------------------------------------------------------------------------------------------

    private static class FilterBitmapUpdater
            implements Runnable
    {

        /**
         * Latest rendered bitmap, overwritten by each render before it posts this runnable.
         */
        private Bitmap bitmap;
        /**
         * Link back to the fragment. It is nulled by clear() so a post that runs after detach does
         * nothing.
         */
        private FiltersFragment owner;

        public FilterBitmapUpdater(FiltersFragment u) {
            owner = u;
        }

        public void setBitmap(Bitmap b) {
            bitmap = b;
        }

        @Override
        public void run() {
            if (owner != null && bitmap != null) {
                owner.displayRendered( bitmap );
            }

        }

        public void clear() {
            owner = null;
            bitmap = null;
        }

    }

}
