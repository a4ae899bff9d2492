/*
 * Shows one photo cell with an overlay layer stacked above it and routes pan, zoom and fling
 * gestures to that cell. reload pulls the cell state, base scale and overlays from the DataSource
 * into a fresh CropState and hands them to the children. Until reload has run, measuring and
 * layout leave the children unplaced, and the gesture methods need it because they read cropState.
 * After each gesture the cell view's zoom and pan are copied back into the CropState cell and
 * reported to the Delegate.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import com.altarel.IMP.ui.view.OnActionListener;

import java.util.List;

public final class StickeredPhotoView extends ViewGroup implements OnActionListener, StickeredPhotoCellView.AspectRatioListener {
    /** Implemented by the view data source. */
    public interface DataSource {
        /**
         * Returns the cell state, including the media item, for the body cell.
         * @param collageView this view object
         * @return cell state for the body cell
         */
        CellState getCellState(StickeredPhotoView collageView);

        /**
         * Returns the overlays to show; reload leaves the overlay layer empty when this is null.
         */
        List<StickeredPhotoOverlay> getOverlays(StickeredPhotoView collageView);

        /**
         * Becomes the scale of the CropState that reload builds.
         */
        float getBaseScale(StickeredPhotoView collageView);
    }

    /** Implemented by the view's delegate. */
    public interface Delegate {
        /**
         * Informs the delegate that the zoom of the cell has changed.
         * @param collageView this view object
         * @param scaleFactor new scale value for the cell
         */
        void onZoomChanged(StickeredPhotoView collageView, float scaleFactor);

        /**
         * Informs the delegate that the panning of the cell has changed.
         * @param collageView this view object
         * @param panPositionX new pan X value
         * @param panPositionY new pan Y value
         */
        void onPanChanged(StickeredPhotoView collageView, float panPositionX, float panPositionY);
    }
    public StickeredPhotoView(Context context) {
        this(context, null);
    }

    private StickeredPhotoCellView cellView;
    private OverlayLayer overlayLayer;

    public StickeredPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Do body cell
        cellView = new StickeredPhotoCellView(context);
        cellView.setBackgroundColor(0x00000000);
        cellView.setVisibility(View.GONE);
        // Added before the overlay layer, so the photo is drawn beneath the overlays.
        addView(cellView);
        cellView.setImageAspectRatioChangeListener(this);

        overlayLayer = new OverlayLayer(context);
        // Added last, so it draws above the photo cell; onLayout gives it its measured size at the
        // padding origin.
        addView(overlayLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    private DataSource dataSource;

    private Delegate delegate;

    private CropState cropState;

    /**
     * Content width in pixels once a crop state exists, else 1; onLayout passes it to
     * OverlayGeometry.scaleAndSnapRect together with the crop rect.
     */
    private float getScaleFactor() {
        return (cropState != null) ? ((float) getStickeredPhotoWidth()) : 1f;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Any ViewGroup.LayoutParams is accepted, which covers the plain ones made by the generate
        // methods below.
        return (p instanceof ViewGroup.LayoutParams);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public void onAspectRatioChanged(float imageAspectRatio) {
        CropState cropState = this.cropState;
        if ((cropState != null)) {
            cropState.getCell().angle = imageAspectRatio;
        }
    }

    public float getAspectRatio() {
        if (cellView != null)
            return cellView.getImageAspectRatio();
        return 1.0f;
    }

    /**
     * There is only one cell, so this returns it without needing an id.
     */
    public StickeredPhotoCellView getCellViewForCellId() {
        return cellView;
    }

    public int getCellCount() {
        return 1;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Clamped at 0 when the padding exceeds the height, as the width getter below is for the
     * width.
     */
    public int getStickeredPhotoHeight() {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    public int getStickeredPhotoWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running fling so its animator no longer moves the cell after the view has left
        // the window.
        cancelFling();
        super.onDetachedFromWindow();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is placed until reload has created a crop state.
        CropState cropState = this.cropState;
        if ((cropState != null)) {
            // Do overlay
            l = getPaddingLeft();
            t = getPaddingTop();
            int width = overlayLayer.getMeasuredWidth();
            int height = overlayLayer.getMeasuredHeight();
            overlayLayer.layout(l, t, l + width, t + height);

            // Do body cell
            float scaleFactor = getScaleFactor();
            RectF tmp = new RectF();

            // The cell keeps its measured size and is only shifted by the left and top of the crop
            // rect after OverlayGeometry.scaleAndSnapRect has applied the scale factor.
            if (cellView.getVisibility() == View.VISIBLE) {
                width = cellView.getMeasuredWidth();
                height = cellView.getMeasuredHeight();
                cropState.fillRect(tmp);
                OverlayGeometry.scaleAndSnapRect(tmp, scaleFactor);
                cellView.layout(l + (int) tmp.left, t + (int) tmp.top, l + (int) tmp.left + width, t + (int) tmp.top + height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a crop state the view asks only for its padding and suggested minimum.
        int w = 0;
        int h = 0;
        int childState = 0;
        CropState cropState = this.cropState;

        if (cropState != null) {
            int wSize, wMode;
            int hSize, hMode;

            wMode = MeasureSpec.getMode(widthMeasureSpec);
            hMode = MeasureSpec.getMode(heightMeasureSpec);

            wSize = MeasureSpec.getSize(widthMeasureSpec);
            hSize = MeasureSpec.getSize(heightMeasureSpec);

            // EXACTLY and AT_MOST use the spec size, raised to the suggested minimum; UNSPECIFIED
            // uses the minimum alone.
            if ((wMode == MeasureSpec.EXACTLY) || (wMode == MeasureSpec.AT_MOST)) {
                wSize = Math.max(wSize, getSuggestedMinimumWidth());
            } else {
                wSize = getSuggestedMinimumWidth();
            }

            if ((hMode == MeasureSpec.EXACTLY) || (hMode == MeasureSpec.AT_MOST)) {
                hSize = Math.max(hSize, getSuggestedMinimumHeight());
            } else {
                hSize = getSuggestedMinimumHeight();
            }

            float wFactor = (wSize > 0) ? ((float) wSize / (float) wSize) : 0f;
            float hFactor = (hSize > 0) ? ((float) hSize / (float) hSize) : 0f;

            float scaleFactor = Math.min(wFactor, hFactor);

            wSize *= scaleFactor;
            hSize *= scaleFactor;

            // Both children are measured EXACTLY at the same content size, so the overlay layer
            // and the cell start out covering the same area.
            wMode = MeasureSpec.EXACTLY;
            hMode = MeasureSpec.EXACTLY;

            h = hSize;
            w = wSize;

            // Measure overlay
            measureChild(overlayLayer, MeasureSpec.makeMeasureSpec(wSize, wMode), MeasureSpec.makeMeasureSpec(hSize,hMode));
            // Child measured states are merged so that a too-small flag from either child reaches
            // resolveSizeAndState.
            childState = View.combineMeasuredStates(0, overlayLayer.getMeasuredState());

            // Measure body cell
            if (cellView.getVisibility() == View.VISIBLE) {
                measureChild(cellView, MeasureSpec.makeMeasureSpec(wSize, wMode), MeasureSpec.makeMeasureSpec(hSize, hMode));
                childState = View.combineMeasuredStates(childState, cellView.getMeasuredState());
            }
        }

        // Padding is added back around the content size, and the total never drops below the
        // suggested minimum.
        w = Math.max(getPaddingLeft() + w + getPaddingRight(), getSuggestedMinimumWidth());
        h = Math.max(getPaddingTop() + h + getPaddingBottom(), getSuggestedMinimumHeight());

        w = resolveSizeAndState(w, widthMeasureSpec, childState);
        // The merged state is shifted into the height bits so that it is reported for the height
        // rather than the width.
        h = resolveSizeAndState(h, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT);

        setMeasuredDimension(w, h);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private ValueAnimator animator;
    private Scroller scroller;

    /**
     * Runs a fling on the cell's pan position with a Scroller, stepped by a ValueAnimator.
     * Scroller coordinates are mirrored against the pan (start = max - pan, pan = max - current),
     * so a positive velocity lowers the pan; e.g. maxX 200 and pan 50 give startX 150, and a
     * scroll reaching 200 means pan 0. Returns false only when there is no cell view.
     */
    public boolean fling(float velocityX, float velocityY) {
        StickeredPhotoCellView cellView = getCellViewForCellId();
        if (cellView != null) {
            final int maxX = (int)(cellView.getMaxPanPositionX());
            final int maxY = (int)(cellView.getMaxPanPositionY());

            int startX = (int)(maxX - cellView.getPanPositionX());
            int startY = (int)(maxY - cellView.getPanPositionY());

            // Stops any earlier fling first so that it no longer drives the pan alongside this
            // one.
            cancelFling();
            this.scroller = new Scroller(getContext(), null, true);
            // Velocity is halved, and the scroller is bounded to 0 up to max on each axis, which
            // keeps the mirrored pan between 0 and its maximum.
            this.scroller.fling(startX, startY, (int) (velocityX / 2), (int) (velocityY / 2), 0, maxX, 0, maxY);
            animator = ValueAnimator.ofFloat(0f, 1f);
            // The animator only supplies frame callbacks; its 5 s duration is an upper limit,
            // since updates also stop as soon as the scroller finishes.
            animator.setDuration(5000);  // milliseconds
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        final float currentX = maxX - scroller.getCurrX();
                        final float currentY = maxY - scroller.getCurrY();

                        cellView.setPanPosition(currentX, currentY);
                        // Requires reload to have set cropState; the pan is copied from the cell
                        // view into it before the delegate is told.
                        CellState cellState = StickeredPhotoView.this.cropState.getCell();
                        CellState srcCellState = cellView.getCell();
                        cellState.panX = srcCellState.panX;
                        cellState.panY = srcCellState.panY;
                        if (delegate != null) {
                            delegate.onPanChanged(StickeredPhotoView.this, cellState.panX, cellState.panY);
                        }
                    } else {
                        // Cancels itself and drops both references once the scroller is done, so a
                        // later cancelFling finds nothing to stop.
                        animator.cancel();
                        animator = null;
                        scroller = null;
                    }
                }
            });
            animator.start();
            return true;
        }
        return false;
    }

    /**
     * Tears down the current cell, image request and overlays first, then rebuilds everything from
     * the data source, which must be set beforehand.
     */
    public void reload() {
        cellView.setVisibility(View.GONE);
        cellView.cancelImageRequest();
        cellView.setCell(null);
        this.cropState = null;

        overlayLayer.setLayout(null);

        // CropState keeps the CellState object it is given, so cropState refers to the data
        // source's cell state itself rather than a copy.
        final float scale = dataSource.getBaseScale(this);
        this.cropState = new CropState(dataSource.getCellState(this), scale);

        // Fill overlays
        List<StickeredPhotoOverlay> overlays = dataSource.getOverlays(this);
        if (overlays != null) {
            OverlayList layout = new OverlayList(overlays);
            overlayLayer.setLayout(layout);
        }

        // Set the cell in the cell view
        cellView.setTag(0);
        // The tag 0 set just before this is what cellIdAt returns for points on the cell.
        cellView.setCell(this.cropState.getCell());
        cellView.setDrawMode(StickeredPhotoCellView.DrawMode.NORMAL);
        cellView.setVisibility(View.VISIBLE);
        // A new layout pass places the children now that a crop state exists.
        requestLayout();
    }

    /**
     * Resets only when the zoom differs from 1 by more than 0.001, then copies zoom and pan back
     * and notifies the delegate. Returns false when nothing changed or there is no cell view.
     */
    public boolean resetZoom() {
        final StickeredPhotoCellView cellView = getCellViewForCellId();
        if (cellView != null) {
            final float zoomFactor = cellView.getZoomFactor();

            if (Math.abs(zoomFactor - 1f) > 0.001) {
                cellView.resetZoom(true);

                final CellState cropCellState = cropState.getCell();
                final CellState srcCellState = cellView.getCell();

                cropCellState.zoom = srcCellState.zoom;
                cropCellState.panX = srcCellState.panX;
                cropCellState.panY = srcCellState.panY;

                if (delegate != null) {
                    delegate.onZoomChanged(this, cropCellState.zoom);
                    delegate.onPanChanged(this, cropCellState.panX, cropCellState.panY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Stops the fling and the photo load when the view goes away.
     */
    public void release() {
        cancelFling();
        cellView.cancelImageRequest();
    }

    /**
     * Does nothing when no fling runs; otherwise it cancels the animator, stops the scroller and
     * clears both.
     */
    public void cancelFling() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (scroller != null) {
            scroller.forceFinished(true);
            scroller = null;
        }
    }

    /**
     * Moves the pan by dx, dy in the cell view's pan units and returns what setPanPosition
     * reports. The pan is copied back and the delegate told even when that result is false.
     */
    public boolean panBy(final float dx, final float dy) {
        final StickeredPhotoCellView cellView = getCellViewForCellId();
        boolean success = false;

        if (cellView != null) {
            final float panX = cellView.getPanPositionX();
            final float panY = cellView.getPanPositionY();

            success = cellView.setPanPosition(panX + dx, panY + dy);

            final CellState cropCellState = cropState.getCell();
            final CellState srcCellState = cellView.getCell();

            cropCellState.panX = srcCellState.panX;
            cropCellState.panY = srcCellState.panY;

            if (delegate != null) {
                delegate.onPanChanged(this, cropCellState.panX, cropCellState.panY);
            }
        }

        return success;
    }

    /**
     * Multiplies the current zoom by factor around the given point, so factor 2 at zoom 1.5 asks
     * for 3. Zoom and pan are then both copied back from the cell view, and the method returns
     * true whenever a cell view exists.
     */
    public boolean zoomBy(float factor, float pointX, float pointY) {
        final StickeredPhotoCellView cellView = getCellViewForCellId();
        if (cellView != null) {
            final float scale = cellView.getZoomFactor() * factor;
            cellView.zoomAroundPoint(scale, pointX, pointY, false);

            final CellState cropCellState = cropState.getCell();
            final CellState srcCellState = cellView.getCell();

            cropCellState.zoom = srcCellState.zoom;
            cropCellState.panX = srcCellState.panX;
            cropCellState.panY = srcCellState.panY;

            if (delegate != null) {
                delegate.onZoomChanged(this, cropCellState.zoom);
                delegate.onPanChanged(this, cropCellState.panX, cropCellState.panY);
            }

            return true;
        }

        return false;
    }

    @Override
    public void cancelImageLoading() {
        cellView.cancelImageRequest();
    }

    /**
     * Takes screen coordinates and compares them with the cell's on-screen box, with right and
     * bottom edges excluded. A point inside returns the cell's tag, which is 0 after reload; any
     * other point, or a call before reload, returns -1.
     */
    public int cellIdAt(int x, int y) {
        CropState cropState = this.cropState;
        int cellId = -1;
        if (cropState != null) {
            int[] coordinates = new int[2];
            cellView.getLocationOnScreen(coordinates);
            coordinates[0] -= 0;
            coordinates[1] -= 0;
            if (x >= coordinates[0] && x < coordinates[0] + cellView.getWidth() + 0 && y >= coordinates[1] && y < coordinates[1] + cellView.getHeight() + 0) {
                Object object = cellView.getTag();
                cellId = (Integer) object;
            }
        }
        return cellId;
    }
}
