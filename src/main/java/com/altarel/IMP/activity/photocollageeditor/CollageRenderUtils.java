package com.altarel.IMP.activity.photocollageeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.altarel.IMP.imagemanager.ImageData;

/**
 * Rendering helpers for collages.
 */

final class CollageRenderUtils {

    /**
     * Scales a RectF by a specified value such that is guaranteed
     * to be bigger after scaling (due to floor and ceil being used).
     * @param rect the rect to be scaled
     * @param sf the scale factor to multiply with
     */
    public static void scaleRect(RectF rect, float sf) {
        // Scales all edges, then floors top/left and ceils right/bottom so the result covers at
        // least the exact scaled area; e.g. left 1.3 at scale 2 becomes 2.0, right 3.3 becomes
        // 7.0.
        rect.top *= sf;
        rect.left *= sf;
        rect.right *= sf;
        rect.bottom *= sf;

        rect.top = (float) Math.floor(rect.top);
        rect.left = (float) Math.floor(rect.left);
        rect.right = (float) Math.ceil(rect.right);
        rect.bottom = (float) Math.ceil(rect.bottom);
    }

    /**
     * Math.ceil(value_in * scaling_factor)
     */
    public static float ceilScaled(float value_in, float scaling_factor) {
        return (float) Math.ceil(value_in * scaling_factor);
    }

    /**
     * Creates a round alpha mask for the foreground, such that
     * the clipped image will have rounded corners.
     * @param width width of the foreground image
     * @param height height of the foreground image
     * @param radius radius of the round corners
     * @return the alpha mask, where the alpha value is the mask
     */
    public static Bitmap createRoundedMask(int width, int height, float radius) {

        // Only the alpha of this bitmap is meaningful: opaque inside the rounded rectangle,
        // transparent elsewhere.
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(maskBitmap);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xFFFFFFFF);

        RectF rectF = new RectF(0f, 0f, width, height);

        maskCanvas.drawRoundRect(rectF, radius, radius, maskPaint);

        return maskBitmap;
    }

    /**
     * Creates a Paint object for drawing with the "tileBitmap"
     * @param background the AbstractPattern for the background
     * @param resources This supplies the resources to be loaded.
     * @return a Paint whose shader is a Bitmapshader (repeating mode) based on the background bitmap
     */
    public static Paint createTilePaint(AbstractPattern background, Resources resources) {

        int resId = background.getDrawableId();

        // Decoded on every call; each paint gets its own bitmap.
        Bitmap tileBitmap = BitmapFactory.decodeResource(resources, resId);
        Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
        tilePaint.setStyle(Paint.Style.FILL);
        tilePaint.setShader(new BitmapShader(tileBitmap,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));

        return tilePaint;
    }

    /**
     * Creates a matrix for drawing a collage image.
     * @param imageData the image data for the image
     * @param collage The collage
     * @param cellIndex index of the cell in the collage
     * @param scale the scaling factor
     * @return a Matrix to be used for drawing the image
     */
    public static Matrix computeCellMatrix(
            ImageData imageData,
            PhotoCollageLayout collage,
            int cellIndex, float scale) {

        RectF tempDstRect = new RectF();
        PhotoCollageCell cellI = collage.getCell(cellIndex);

        // compute the cell rect
        collage.computeCellRect(cellIndex, tempDstRect);
        // scale the rect
        scaleRect(tempDstRect, scale);

        // The cell rect is in collage units and becomes pixels after scaling; truncation is exact
        // because scaleRect already rounded the edges.
        int photoWidth = (int) tempDstRect.width();
        int photoHeight = (int) tempDstRect.height();

        // width and height start as the zoom factor and become the zoomed image size in pixels
        // once multiplied by the mapped image bounds below.
        float width = cellI.zoom;
        float height = cellI.zoom;

        Matrix photoMatrix = imageData.getTransformMatrix(photoWidth, photoHeight, 2);

        RectF clipRect = new RectF(0.0f, 0.0f, imageData.getWidth(), imageData.getHeight());
        photoMatrix.mapRect(clipRect);
        width *= clipRect.width();
        height *= clipRect.height();

        float x = cellI.centerX;
        float y = cellI.centerY;

        // centerX and centerY are fractions of the zoomed image; e.g. centerX 0.5 on a 1000 px
        // image in a 400 px cell gives left offset 500 - 200 = 300.
        x = width * x - photoWidth / 2;
        y = height * y - photoHeight / 2;

        // Clamp offsets so the image keeps covering the cell.
        x = clampOffsetX(x, width, photoWidth);
        y = clampOffsetY(y, height, photoHeight);

        photoMatrix.postScale(cellI.zoom, cellI.zoom);

        // An image no wider than the cell is centered instead; otherwise the offset is negated to
        // shift the image left.
        if (width <= photoWidth)
            x = (photoWidth - width) / 2;
        else
            x = -x;

        if (height <= photoHeight)
            y = (photoHeight - height) / 2;
        else
            y = -y;

        photoMatrix.postTranslate(x, y);

        return photoMatrix;
    }

    // Clamps X coordinate for the center of the image.
    private static float clampOffsetX(float offsetX, float photoWidth, int width) {
        // With an image smaller than the cell the upper bound goes negative; the caller then
        // ignores this result and centers.
        if (offsetX < 0)
            offsetX = 0;

        if (offsetX + width > photoWidth)
            offsetX = photoWidth - width;

        return offsetX;
    }

    // Clamps Y coordinate for the center of the image.
    private static float clampOffsetY(float offsetY, float photoHeight, int height) {
        if (offsetY < 0)
            offsetY = 0;

        if (offsetY + height > photoHeight)
            offsetY = photoHeight - height;

        return offsetY;
    }
}
