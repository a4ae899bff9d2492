package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * ImageData defines a structure for image data that contains both a bitmap, and its metadata required to orient
 * it for display.
 */
public final class ImageData {

    /**
     * Raw bitmap dimensions in pixels; the display dimensions are derived from these and the
     * orientation.
     */
    private int width;
    private int height;
    private int orientation;
    private boolean nativeFlag;
    private int bitmapId; // arbitrary identifier (optional)
    private Bitmap bitmap;


    /**
     * Initialize an ImageData object
     * @param bitmap the bitmap
     * @param orientation the orientation (1 - 8).
     * @param nativeFlag true if stored in native memory, or false of stored in Java.
     * @param bitmapId arbitrary identifier of the bitmap.
     */
    ImageData(Bitmap bitmap, int orientation, boolean nativeFlag, int bitmapId)
    {
        // The bitmap is dereferenced here, so a null bitmap throws immediately.
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.orientation = orientation;
        this.nativeFlag = nativeFlag;
        this.bitmapId = bitmapId;
    }


    /**
     * Initialize an ImageData object that carries only the image metadata, without a bitmap.
     */
    ImageData(int width, int height, int orientation, boolean nativeFlag, int bitmapId)
    {
        // No bitmap is stored, so getBitmap() returns null for objects built this way.
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.nativeFlag = nativeFlag;
        this.bitmapId = bitmapId;
    }


    /**
     * Initialize an ImageData object for a bitmap with top-left orientation, stored natively and without id.
     * @param bitmap the bitmap
     */
    public ImageData(Bitmap bitmap)
    {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.orientation = 1;
        this.nativeFlag = true;
        this.bitmapId = 0;
    }


    /**
     * Returns the image bitmap
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }


    /**
     * Returns the arbitrary id that can be passed to the constructor of ImageData.
     * @return bitmap id, or 0 if none given.
     */
    public int getBitmapId() {
        return this.bitmapId;
    }


    /**
     * Returns the height of the image before orientation is applied.
     * @return image height, in pixels.
     */
    public int getHeight() {
        return this.height;
    }


    /**
     * Returns the height of the oriented image.
     * @return image height after orientation rotation is applied.
     */
    public int getDisplayHeight() {
        // Orientations 5 to 8 turn the image by 90 degrees, so width and height swap; a 640x480
        // bitmap with orientation 6 displays as 480x640.
        return (orientation >= 5 && orientation <= 8) ? width : height;
    }


    /**
     * Returns the width of the oriented image.
     * @return image width after orientation rotation is applied.
     */
    public int getDisplayWidth() {
        return (orientation >= 5 && orientation <= 8) ? height : width;
    }


    /**
     * Returns the ImageData orientation value.
     */
    public int getOrientation() {
        return orientation;
    }


    /**
     * Get the orientation transformation matrix
     * @return returns a matrix the applies the image orientation
     */
    public Matrix getOrientationMatrix() {
        Matrix matrix = new Matrix();

        // Each case maps the bitmap into the positive quadrant of the oriented image, and the
        // translation shifts it back after a flip or rotation moves it out. Values outside 1 to 8
        // leave the identity matrix.
        switch(orientation) {
            case 1: // top-left
                break;

            case 2: // top-right
                // A mirror across x sends pixels to negative x, and the width translation brings
                // them back.
                matrix.postScale(-1, 1);
                matrix.postTranslate(width, 0);
                break;

            case 3: // bot-right
                matrix.postRotate(180);
                matrix.postTranslate(width, height);
                break;

            case 4: // bot-left
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                matrix.postTranslate(0, height);
                break;

            case 5: // left-top
                // With no translation this case still places the pixels at negative x after the
                // mirror.
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;

            case 6: // right-top
                matrix.postRotate(90);
                // After a 90 degree rotation the image covers x from -height to 0, so it is
                // shifted right by height.
                matrix.postTranslate(height, 0);
                break;

            case 7: // right-bot
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                matrix.postTranslate(height, width);
                break;

            case 8: // left-bot
                // A -90 degree rotation sends y into -width to 0, so it is shifted down by width.
                matrix.postRotate(-90);
                matrix.postTranslate(0, width);
                break;
        }

        return matrix;
    }

    /**
     * Get the original image width, not accounting for the orientation applied by the {@link #getOrientationMatrix()}
     * @return the image width, in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Checks whether the image is stored in native memory, or in Dalvik.
     * @return true if stored natively, or false if stored in Dalvik.
     */
    public boolean isNativeFlag() {
       return nativeFlag;
    }


    @Override
    public String toString() {
        return "Image = {" +
                width + ", " + height + ", " + orientationName(orientation) + ", " +
                ((nativeFlag)? "nat:1" : "nat:0") + ", bid: " + bitmapId + "}\n";
    }


    /**
     * Helper function to return the relative scale error of the source image relative to the given target width and
     * height, and the image's display orientation.
     * @param targetWidth the target width
     * @param targetHeight the height
     * @param scaleMode the scale mode
     * @return the scale error along x and y
     */
    public PointF getScaleError(int targetWidth, int targetHeight, int scaleMode) {
        PointF scale = computeScale(targetWidth, targetHeight, scaleMode);

        // obtain the normalized scale error (0 means perfectly sized)
        scale.x = 1 - ((scale.x < 1)? scale.x : 1f/scale.x);
        scale.y = 1 - ((scale.y < 1)? scale.y : 1f/scale.y);

        return scale;
    }


    /**
     * Helper function that returns the orientation transform matrix to be applied by a ImageView
     * for the given ImageData along with an optional source scale resulting from a down-sample
     * operation applied during decoding.
     * @param dstWidth the rect width, in pixels, of the drawing region.
     * @param dstHeight the rect height, in pixels, of the drawing region.
     * @param scaleMode one of: 0 (fill), 1 (aspect-fit), 2 (aspect-fill)
     * @return returns a view matrix.
     */
    public Matrix getTransformMatrix(int dstWidth, int dstHeight, int scaleMode)
    {
        Matrix matrix = getOrientationMatrix();

        // A negative destination size means no scaling, and only the orientation matrix is
        // returned.
        if (dstWidth >= 0 && dstHeight >= 0) {
            // compute the source (bitmap) scale to fill the rect
            PointF scale = computeScale(dstWidth, dstHeight, scaleMode);
            // The scale is applied after orientation, so it works in display coordinates;
            // computeScale swaps the source dimensions to match.
            matrix.postScale(scale.x, scale.y);
        }

        return matrix;
    }


    /**
     * Helper to compute the image scale to fill the given rectangle.
     * @param rectWidth destination rectangle width.
     * @param rectHeight destination rectangle height.
     * @param scaleMode fill mode: 0 (fill), 1 (aspect-fit), 2 (aspect-fill)
     * @return the scale factors along x and y
     */
    public PointF computeScale(int rectWidth, int rectHeight, int scaleMode)
    {
        // A zero-sized source would divide by zero below, so it gets scale 0.
        if (this.width == 0 || this.height == 0)
            return new PointF(0, 0);

        // A negative rect means no size constraint, so the scale is 1.
        if (rectWidth < 0 || rectHeight < 0)
            return new PointF(1, 1);

        int sourceWidth = this.width;
        int sourceHeight = this.height;

        // rotated orientations swap the source dimensions
        if (orientation == 5
                || orientation == 6
                || orientation == 7
                || orientation == 8) {
            sourceWidth = this.height;
            sourceHeight = this.width;
        }

        // compute the source (bitmap) scale to fill the rect
        float scaleX = (float)rectWidth / (float)sourceWidth;
        float scaleY = (float)rectHeight / (float)sourceHeight;

        // Mode 0 (fill) keeps independent x and y scales and may distort the aspect ratio.
        if (scaleMode == 1) {
            // ensuring we don't exceed the destination bounds, add a slight overshoot to the
            // uniform scale from where it is computed based on the aspect ratio
            final float overshoot = 0.4999f;
            // Nearly half a pixel of the source height. A fit scale is allowed to grow up to the
            // other scale by this much, so rounding does not leave the fitted side a pixel short.
            final float overshootY = overshoot / sourceHeight;

            if (scaleY < scaleX) {
                scaleX = scaleY = Math.min(scaleX, scaleY + overshootY);
            } else {
                scaleX = scaleY = Math.min(scaleY, scaleX + overshootY);
            }
        }
        else if (scaleMode == 2) {
            // for aspect-fill, scale by the greater of the two scaling factors
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }

        return new PointF(scaleX, scaleY);
    }


    static String orientationName(int orientation) {
        switch (orientation) {
            case 1: return "top-left";
            case 2: return "top-right";
            case 3: return "bot-right";
            case 4: return "bot-left";
            case 5: return "left-top";
            case 6: return "right-top";
            case 7: return "right-bot";
            case 8: return "left-bot";
        }
        // Unknown orientations print as a placeholder instead of throwing.
        return "??";
    }
}
