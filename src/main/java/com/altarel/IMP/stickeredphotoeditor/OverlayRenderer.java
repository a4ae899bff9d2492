/*
 * Positions and draws a single overlay inside a view area. create picks the concrete renderer for
 * the overlay's type, and the owning layer calls setSize or fitTo to give it the area. getMatrix
 * builds the transform from content space to view pixels on demand and caches it with its inverse.
 * The size, fitTo, the user scale or markDirty clear that cache.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Abstract overlay renderer.
 */
public abstract class OverlayRenderer {
    private final StickeredPhotoOverlay overlay;
    private float viewWidth;
    private float viewHeight;
    private float userScale;
    private final Matrix baseMatrix;
    private final Matrix inverseMatrix;
    private float offsetX, offsetY;
    private int alpha;
    private boolean matrixValid;
    /**
     * A userScale below 0 means the overlay's own scale is used; matrixValid false means the matrix
     * needs rebuilding.
     */
    public OverlayRenderer(StickeredPhotoOverlay overlay) {
        this.overlay = overlay;
        alpha = 255;
        userScale = -1.0f;

        baseMatrix = new Matrix();
        inverseMatrix = new Matrix();
        matrixValid = false;
        offsetX = 0.0f;
        offsetY = 0.0f;
    }

    /**
     * Returns a StickerView for STICKER overlays, and null for a null overlay or any other type.
     */
    public static OverlayRenderer create(Context context, StickeredPhotoOverlay overlay) {
        OverlayRenderer renderer = null;
        if (overlay != null) {
            switch (overlay.getType()) {
                case STICKER:
                    renderer = new StickerView(context, overlay);
                    break;
                default:
                    break;
            }
        }
        return renderer;
    }

    public StickeredPhotoOverlay getOverlay() {
        return overlay;
    }

    /**
     * The matrix centres the content on the origin, scales it to one unit tall and rotates it by
     * the overlay rotation. It then scales one unit to the overlay scale times the shorter view
     * side and moves it to the overlay position, given as fractions of the view size, less the fit
     * offsets. For a 1000 by 800 view, scale 0.5 and position 0.5, 0.5 with no offsets, the
     * content ends up 400 pixels tall and centred at 500, 400.
     */
    public Matrix getMatrix() {
        if (!matrixValid) {
            float contentWidth = getContentHeight();
            float contentHeight = getContentWidth();
            float aspectRatioFactor = contentWidth / contentHeight;

            float scaleX = (userScale < 0) ? overlay.getScaleX() : userScale;
            float scaleY = (userScale < 0) ? overlay.getScaleY() : userScale;
            float rotation = overlay.getRotation();
            float positionX = overlay.getX();
            float positionY = overlay.getY();

            baseMatrix.reset();
            baseMatrix.postTranslate(-contentWidth / 2f, -contentHeight / 2f);
            // As aspectRatioFactor is contentWidth / contentHeight, the x factor reduces to 1 /
            // contentHeight, so both axes shrink equally and the aspect ratio is kept.
            baseMatrix.postScale(1f / contentWidth * aspectRatioFactor, 1f / contentHeight);
            baseMatrix.postRotate(rotation);

            baseMatrix.postScale(scaleX * Math.min(viewWidth, viewHeight), scaleY * Math.min(viewWidth, viewHeight));
            baseMatrix.postTranslate(positionX * viewWidth - offsetX, positionY * viewHeight - offsetY);
            baseMatrix.invert(inverseMatrix);
            matrixValid = true;
        }
        return baseMatrix;
    }

    /**
     * Only current after getMatrix has rebuilt the cache, since the inverse is computed there.
     */
    public Matrix getInverseMatrix() {
        return inverseMatrix;
    }

    public void markDirty() {
        matrixValid = false;
    }

    public void setSize(int width, int height) {
        if (((float) width != viewWidth) || (height != viewHeight)) {
            viewWidth = width;
            viewHeight = height;
            matrixValid = false;
        }
    }

    /**
     * Sizes an area of the given aspect ratio so it covers the parent on both axes and centres it
     * through the offsets; e.g. a 1000 by 500 parent with ratio 1 gives ratioDiff 2, a 1000 by
     * 1000 area and offsetY 250. A zero parent height or ratio falls back to a factor of 1 instead
     * of dividing by zero.
     */
    public void fitTo(int parentWidth, int parentHeight, float ratio) {
        matrixValid = false;

        float viewRatio = (parentHeight != 0) ? ((float) parentWidth / (float) parentHeight) : 1.0f;
        float ratioDiff = (ratio != 0) ? (viewRatio / ratio) : 1.0f;
        ratioDiff = (ratioDiff != 0) ? ratioDiff : 1.0f;

        if (ratio < viewRatio) {
            offsetX = 0.0f;
            float h = parentHeight * ratioDiff;
            offsetY = (h - parentHeight) / 2.0f;

            viewWidth = parentWidth;
            viewHeight = h;
        } else {
            float w = parentWidth / ratioDiff;
            offsetX = (w - parentWidth) / 2.0f;
            offsetY = 0.0f;

            viewWidth = w;
            viewHeight = parentHeight;
        }
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * A negative scale switches back to the overlay's own scale; the matrix is rebuilt only when
     * the value actually changes.
     */
    public void setUserScale(float scale) {
        if (userScale != scale) {
            userScale = scale;
            matrixValid = false;
        }
    }

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    public abstract void draw(Canvas canvas);
}
