/*
 * Draws a dim overlay around the crop selection, a white outline and corner marks, and maps touch
 * points to handles around the selection. A CropStrategy owns the rectangle. Drags go to it
 * through moveEdge, and it reports every change through onCropRectChanged, which notifies the
 * SelectionListener and copies the rectangle here. Handle rectangles are rebuilt at once on each
 * change, and again in onDraw whenever they are marked stale.
 */
package com.altarel.IMP.photoeditor.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;

import bd.com.robi.mydrive.R;

class CropSelectionView extends View implements CropStrategy.RectChangeListener {
    public static enum HitEdge {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER, LEFT, TOP, RIGHT, BOTTOM, NONE
    }

    private boolean layoutValid;

    private Paint paint;
    private Paint clearPaint;
    private Paint overlayPaint;
    private Paint cornerPaint;

    /**
     * Whole view area placed at the origin, set in onLayout and filled with the dim overlay.
     */
    private final RectF frame = new RectF();
    private final RectF cropRect = new RectF();
    private final RectF cornerRect = new RectF();

    private final RectF topLeftCorner = new RectF();
    private final RectF topRightCorner = new RectF();
    private final RectF bottomLeftCorner = new RectF();
    private final RectF bottomRightCorner = new RectF();

    private final RectF topEdge = new RectF();
    private final RectF bottomEdge = new RectF();
    private final RectF leftEdge = new RectF();
    private final RectF rightEdge = new RectF();

    private final RectF centerRect = new RectF();

    private CropStrategy strategy;

    /**
     * Side of each handle square, 50dp; handles are centered on the selection corners, so
     * cornerOffset is half of that side.
     */
    private int cornerSize;
    private int cornerOffset;

    private WeakReference<SelectionListener> listenerRef;

    public CropSelectionView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        // A hardware layer makes the CLEAR paint erase only this view's own pixels, so the image
        // view beneath shows through the selection.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.TRANSPARENT);

        Resources res = getResources();

        cornerSize = (int) (50 * res.getDisplayMetrics().density);
        cornerOffset = cornerSize / 2;

        overlayPaint = new Paint();
        overlayPaint.setColor(res.getColor(R.color.translucent_black));

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setStrokeWidth(2);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(Color.WHITE);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        // Corner mark square, 55 px a side, fixed in pixels rather than scaled by density.
        cornerRect.set(0, 0, (7 + 4) * 5, (7 + 4) * 5);
    }

    private void markDirty() {
        layoutValid = false;
        invalidate();
    }

    /**
     * Lays out a 3x3 grid of touch targets: cornerSize squares centered on each selection corner,
     * edge strips between them, and the center between the inner sides of the corners. Example:
     * cornerSize 100 and selection (200,200,600,500) give top-left (150,150,250,250), bottom-right
     * (550,450,650,550) and center (250,250,550,450).
     */
    private void updateHandleRects() {
        float left = cropRect.left - cornerOffset;
        float top = cropRect.top - cornerOffset;
        float right = cropRect.right - cornerOffset;
        float bottom = cropRect.bottom - cornerOffset;

        topLeftCorner.set(left, top, left + cornerSize, top + cornerSize);
        topEdge.set(topLeftCorner.right, top, right, top + cornerSize);
        topRightCorner.set(right, top, right + cornerSize, top + cornerSize);
        leftEdge.set(left, topLeftCorner.bottom, left + cornerSize, bottom);
        rightEdge.set(right, topEdge.bottom, right + cornerSize, bottom);

        bottomLeftCorner.set(left, bottom, left + cornerSize, bottom + cornerSize);
        bottomEdge.set(bottomLeftCorner.right, bottom, right, bottom + cornerSize);
        bottomRightCorner.set(right, bottom, right + cornerSize, bottom + cornerSize);

        centerRect.set(topLeftCorner.right, topLeftCorner.bottom, bottomRightCorner.left, bottomRightCorner.top);

        layoutValid = true;
    }

    public void setListener(SelectionListener listener) {
        this.listenerRef = new WeakReference<SelectionListener>(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from the strategy so that it stops calling back into a detached view.
        detachStrategy();
    }

    /**
     * The order matters. First everything is dimmed and the corner squares are painted. Clearing
     * the selection then lets the image show through and also cuts away the parts of the corner
     * squares inside it. The outline is stroked last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!layoutValid) {
            updateHandleRects();
        }

        canvas.drawRect(frame, overlayPaint);
        drawCorners(canvas);
        canvas.drawRect(cropRect, clearPaint);
        canvas.drawRect(cropRect, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a change in size or position resets the frame; padding shrinks it, but it stays at
        // the origin.
        if (changed) {
            left = getPaddingLeft();
            top = getPaddingTop();
            right = getWidth() - getPaddingRight();
            bottom = getHeight() - getPaddingBottom();

            frame.set(0, 0, right - left, bottom - top);

            updateHandleRects();
        }
    }

    public HitEdge hitTest(float x, float y) {
        if (centerRect.contains(x, y)) {
            return HitEdge.CENTER;
        } else {
            if (topLeftCorner.contains(x, y)) {
                return HitEdge.TOP_LEFT;
            }
            if (bottomLeftCorner.contains(x, y)) {
                return HitEdge.BOTTOM_LEFT;
            }
            if (topRightCorner.contains(x, y)) {
                return HitEdge.TOP_RIGHT;
            }
            if (bottomRightCorner.contains(x, y)) {
                return HitEdge.BOTTOM_RIGHT;
            }
            if (leftEdge.contains(x, y)) {
                return HitEdge.LEFT;
            }
            if (topEdge.contains(x, y)) {
                return HitEdge.TOP;
            }
            if (rightEdge.contains(x, y)) {
                return HitEdge.RIGHT;
            }
            if (bottomEdge.contains(x, y)) {
                return HitEdge.BOTTOM;
            }
        }
        return HitEdge.NONE;
    }

    /**
     * Each 55 px square sits 7 px outside its selection corner. After onDraw clears the selection,
     * only a 7 px wide L-shaped band around each corner stays visible.
     */
    private void drawCorners(Canvas canvas) {
        //Top left corner
        canvas.save();
        canvas.translate(cropRect.left - 7, cropRect.top - 7);
        canvas.drawRect(cornerRect, cornerPaint);
        canvas.restore();

        // top right corner
        canvas.save();
        canvas.translate(cropRect.right - cornerRect.width() + 7, cropRect.top - 7);
        canvas.drawRect(cornerRect, cornerPaint);
        canvas.restore();

        //bottom left corner
        canvas.save();
        canvas.translate(cropRect.left - 7, cropRect.bottom - cornerRect.width() + 7);
        canvas.drawRect(cornerRect, cornerPaint);
        canvas.restore();

        //bottom right corner
        canvas.save();
        canvas.translate(cropRect.right - cornerRect.width() + 7, cropRect.bottom - cornerRect.width() + 7);
        canvas.drawRect(cornerRect, cornerPaint);
        canvas.restore();
    }

    /**
     * Handles are rebuilt right away rather than waiting for onDraw, so a hitTest before the next
     * frame already sees the new selection.
     */
    private void setCropRect(RectF rect) {
        cropRect.set(rect);
        markDirty();
        updateHandleRects();
    }

    /**
     * dx and dy arrive as scroll distances, previous minus current, and are negated into finger
     * movement for the strategy. The return value matters only for CENTER, where it tells whether
     * the whole move fitted. Edge and corner drags always return false, which the caller ignores
     * because it also checks for CENTER.
     */
    public boolean moveEdge(HitEdge edge, float px, float py, float dx, float dy) {
        if (edge == HitEdge.NONE) {
            return false;
        }

        if (edge == HitEdge.CENTER) {
            return strategy.move(edge, px, py, -dx, -dy);
        }

        strategy.applyMove(edge, px, py, -dx, -dy);

        return false;
    }

    /**
     * Takes over the strategy's change callbacks. A strategy that is not ready yet leaves the
     * current rectangle on screen until its first change.
     */
    public void setStrategy(CropStrategy strategy) {
        this.strategy = strategy;
        this.strategy.setListener(this);

        if (this.strategy.isReady()) {
            setCropRect(this.strategy.getCropRect());
        }
    }

    private void detachStrategy() {
        if (this.strategy != null) {
            strategy.setListener(null);
            this.strategy = null;
        }
    }

    /**
     * The listener hears of the change before the rectangle is copied. Copying keeps this view's
     * rectangle separate from the strategy's instance.
     */
    @Override
    public void onCropRectChanged(RectF rectF) {
        SelectionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSelectionChanged();
        }
        setCropRect(rectF);
    }

    public static interface SelectionListener {
        public void onSelectionChanged();
    }
}
