/*
 * Turns an overlay's normalised position, scale and rotation into a Matrix that maps the
 * subclass's content coordinates into a pixel area of the size given to setSize. The matrix and
 * its inverse are cached and rebuilt by getMatrix only after setSize, setScaleOverride or
 * invalidate has marked them stale. Subclasses give the content size and draw in content
 * coordinates, and create returns a StickerOverlayRenderer for STICKER overlays and null
 * otherwise.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Canvas;
import android.graphics.Matrix;

// if you are extending this class you must override getContentWidth() and getContentHeight()!
// Note that when calling invalidate() this will mark the matrix invalid!
public abstract class OverlayRenderer {
    private final PhotoCollageOverlay overlay;
    /**
     * A negative value, as set by the constructor (-1), means the overlay's own scaleX and scaleY
     * are used.
     */
    private float scaleOverride;

    private final Matrix matrix;

    /**
     * Refreshed only inside getMatrix, so it holds the inverse of the last matrix that was built.
     */
    private final Matrix inverseMatrix;

    private int width;
    private int height;

    private boolean matrixValid;
    private int alpha;

    public OverlayRenderer(PhotoCollageOverlay overlay) {
        this.overlay = overlay;
        alpha = 255;
        scaleOverride = -1.0f;
        matrix = new Matrix();
        inverseMatrix = new Matrix();
        matrixValid = false;
    }

    public static OverlayRenderer create(android.content.Context context,
            PhotoCollageOverlay overlay) {
        if (overlay != null) {
            switch (overlay.getType()) {
                case STICKER:
                    return new StickerOverlayRenderer(context, overlay);
            }
        }

        return null;
    }

    public Matrix getInverseMatrix() {
        return inverseMatrix;
    }

    /**
     * Centres the content on the origin, then scales both axes by 1/height, which makes the
     * content one unit tall and width/height units wide. Next it rotates, scales by the overlay
     * scale times the view width and height, and moves to the normalised position times the view
     * size. For example, with 200x100 content, a 1000x500 view, scale 0.5, no rotation and
     * position (0.5, 0.5), the content centre lands at pixel (500, 250).
     */
    public Matrix getMatrix() {
        if (!matrixValid) {
            float width = getContentWidth();
            float height = getContentHeight();

            float width_over_height = width / height;

            float scaleX = scaleOverride < 0.0f ? overlay.getScaleX() : scaleOverride;
            float scaleY = scaleOverride < 0.0f ? overlay.getScaleY() : scaleOverride;
            float rotation = overlay.getRotation();
            float normalizedX = overlay.getPositionX();
            float normalizedY = overlay.getPositionY();

            matrix.reset();
            matrix.postTranslate(-width / 2.0f, -height / 2.0f);
            matrix.postScale(1.0f / width * width_over_height, 1.0f / height);
            matrix.postRotate(rotation);
            matrix.postScale(scaleX * this.width, scaleY * this.height);
            matrix.postTranslate(normalizedX * this.width, normalizedY * this.height);

            matrix.invert(inverseMatrix);

            matrixValid = true;
        }

        return matrix;
    }

    public abstract void draw(Canvas canvas);

    protected abstract float getContentHeight();

    protected abstract float getContentWidth();

    public PhotoCollageOverlay getOverlay() {
        return overlay;
    }

    /**
     * Call this after changing the overlay's position, scale or rotation, because getMatrix reads
     * them only when it rebuilds.
     */
    public void invalidate() {
        matrixValid = false;
    }

    /**
     * Marks the matrix stale only on a real change, so repeated layout passes at the same size
     * keep the cached matrix.
     */
    public void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            matrixValid = false;
        }
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setScaleOverride(float scale) {
        if (scaleOverride != scale) {
            scaleOverride = scale;
            matrixValid = false;
        }
    }
}
