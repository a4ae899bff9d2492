/*
 * Base for selection rules: subclasses decide how dragging an edge or corner reshapes the
 * rectangle, while this class moves the whole rectangle inside the image bounds. initialize must
 * run first: it seeds the rectangle and bounds and, through onInit, marks the strategy ready.
 * Every move notifies the listener with the same rectangle instance that getCropRect returns.
 */
package com.altarel.IMP.photoeditor.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

abstract class CropStrategy {
    public interface RectChangeListener {
        public void onCropRectChanged(RectF rect);
    }

    protected RectChangeListener listener;
    final RectF cropRect = new RectF();
    final Rect imageBounds = new Rect();
    final int minSize;
    /**
     * The base onInit sets this; an override that skips super and does not set it leaves isReady
     * false.
     */
    protected boolean ready = false;

    CropStrategy(int minSize) {
        this.minSize = minSize;
    }

    public final void setListener(RectChangeListener listener) {
        this.listener = listener;
    }

    public final void applyMove(CropSelectionView.HitEdge edge, float px, float py, float dx, float dy) {
        onMove(edge, px, py, dx, dy);
        if (listener != null) {
            listener.onCropRectChanged(cropRect);
        }
    }

    /**
     * Moves the whole selection, keeping it inside the image bounds.
     *
     * @return Whether the full move could be made.
     */
    public boolean move(CropSelectionView.HitEdge edge, float px, float py, float dx, float dy) {
        boolean result = moveAndClamp(edge, px, py, dx, dy);
        if (listener != null) {
            listener.onCropRectChanged(cropRect);
        }
        return result;
    }

    public final void initialize(Rect sourceRect, Rect contentRect, Bitmap bitmap) {
        cropRect.set(sourceRect);
        imageBounds.set(contentRect);
        onInit(sourceRect, contentRect, bitmap);
    }

    protected abstract void onMove(CropSelectionView.HitEdge edge, float px, float py, float dx, float dy);

    protected abstract void updateBounds();

    void onInit(Rect sourceRect, Rect contentRect, Bitmap bitmap) {
        ready = true;
    }

    public void release() {
    }

    public final void setImageBounds(Rect rect) {
        imageBounds.set(rect);
        updateBounds();
    }

    public final boolean isReady() {
        return ready;
    }

    public final RectF getCropRect() {
        return cropRect;
    }

    /**
     * Shifts the rectangle by dx and dy at constant size, pinning it to the image bounds. Example:
     * bounds (0,0,1000,800), rectangle (100,100,400,300) and dx 700 give left 800 and right 1100.
     * Right is pinned to 1000 and left moves back to 700, so the result is false. A rectangle
     * wider than the bounds ends with left before bounds.left, because the right check runs last.
     */
    private boolean moveAndClamp(CropSelectionView.HitEdge edge, float px, float py, float dx, float dy) {
        boolean completeMove = true;
        float right, left, bottom, top;

        float w = cropRect.width();
        float h = cropRect.height();

        left = cropRect.left + dx;
        top = cropRect.top + dy;

        if (left < imageBounds.left) {
            left = imageBounds.left;
            completeMove = false;
        }
        if (top < imageBounds.top) {
            top = imageBounds.top;
            completeMove = false;
        }

        cropRect.left = left;
        cropRect.top = top;
        cropRect.right = cropRect.left + w;
        cropRect.bottom = cropRect.top + h;

        if ((right = cropRect.right) > imageBounds.right) {
            cropRect.right = imageBounds.right;
            cropRect.left = imageBounds.right - w;
            completeMove = false;
        }

        if ((bottom = cropRect.bottom) > imageBounds.bottom) {
            cropRect.bottom = imageBounds.bottom;
            cropRect.top = imageBounds.bottom - h;
            completeMove = false;
        }

        return completeMove;
    }
}
