/*
 * Square markup shape with a rotate handle at its top-left corner and a resize handle at its
 * top-right corner. The rotation angle is kept apart from the coordinates and applied around the
 * square's center at draw time. hitTest reverses that rotation on the touch point, so every box it
 * tests is in unrotated space. Each transform returns a new object that shares the Paint and
 * icons.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RectangleObject extends ShapeObject {
    public final RectF bounds;
    public final float rotation;
    public final Drawable resizeIcon;
    public final Drawable rotateIcon;
    /**
     * Copy of bounds after sort, so left <= right and top <= bottom. Drawing and hit testing use
     * only this copy, and they take its width as the side length on both axes.
     */
    private final RectF normalizedBounds;

    RectangleObject(Paint paint, float centerX, float centerY, float size, float rotation, Drawable resizeIcon, Drawable rotateIcon) {
        // The first two coordinates become the top-left corner of a size-by-size square, not its
        // center.
        this(paint, new RectF(centerX, centerY, centerX + size, centerY + size), rotation, resizeIcon, rotateIcon);
    }

    private int getDrawableSize() {
        return Math.max(resizeIcon.getIntrinsicWidth(), resizeIcon.getIntrinsicHeight());
    }

    @Override
    public MarkupObject move(float dx, float dy) {
        return new RectangleObject(paint, new RectF(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy),
                rotation, resizeIcon, rotateIcon);
    }

    private RectangleObject(Paint paint, RectF bounds, float rotation, Drawable resizeIcon, Drawable rotateIcon) {
        super(paint);
        this.rotation = rotation;
        this.bounds = bounds;
        this.normalizedBounds = new RectF(bounds);
        this.normalizedBounds.sort();
        this.resizeIcon = resizeIcon;
        this.rotateIcon = rotateIcon;
    }

    @Override
    public MarkupObject resize(float dimension) {
        int iconSize = getDrawableSize();
        // The side never drops below the icon size. For example, width 200, a 48-pixel icon and a
        // dimension of -180 give 20, which is raised to 48. The new square keeps bounds.left,
        // bounds.top and the rotation.
        dimension = Math.max(normalizedBounds.width() + dimension, iconSize);
        return new RectangleObject(paint, bounds.left, bounds.top, dimension, rotation,
                resizeIcon, rotateIcon);
    }

    @Override
    public MarkupObject rotate(float degrees) {
        // Angles add up without wrapping. The RectF copy keeps the two objects from sharing one
        // bounds instance.
        return new RectangleObject(paint, new RectF(bounds),
                rotation + degrees, resizeIcon, rotateIcon);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the rotation to this object's drawing, so markup drawn later on
        // the same canvas is not rotated.
        canvas.save();
        canvas.rotate(rotation, normalizedBounds.centerX(), normalizedBounds.centerY());
        canvas.drawRect(normalizedBounds, paint);

        if (selected) {
            final float rectSize = normalizedBounds.width();
            // top left
            int iconSize = getDrawableSize();
            int left = Math.round(normalizedBounds.left - iconSize / 2f);
            int top = Math.round(normalizedBounds.top - iconSize / 2f);
            drawIcon(rotateIcon, canvas, left, top, iconSize);

            // top right
            left = Math.round(normalizedBounds.left + rectSize - iconSize / 2f);
            top = Math.round(normalizedBounds.top - iconSize / 2f);
            drawIcon(resizeIcon, canvas, left, top, iconSize);
        }

        canvas.restore();
    }

    @Override
    public ObjectPart hitTest(float x, float y) {
        Matrix matrix = new Matrix();
        // Rotating the touch by -rotation about the center maps it into the square's unrotated
        // frame. bounds and normalizedBounds have the same center, because sorting only swaps
        // edges.
        matrix.postRotate(-rotation, bounds.centerX(), bounds.centerY());
        float[] xy = new float[]{x, y};
        matrix.mapPoints(xy);
        x = xy[0];
        y = xy[1];

        final int touchSlop = 10;
        final float rectSize = normalizedBounds.width();
        final RectF rectBounds = new RectF(
                normalizedBounds.left - touchSlop,
                normalizedBounds.top - touchSlop,
                normalizedBounds.left + rectSize + touchSlop,
                normalizedBounds.top + rectSize + touchSlop
        );

        // The outer box minus the inner box leaves a band 20 units wide along the outline. A touch
        // deep inside the square returns NONE.
        final RectF innerRectBounds = new RectF(
                normalizedBounds.left + touchSlop,
                normalizedBounds.top + touchSlop,
                normalizedBounds.left + rectSize - touchSlop,
                normalizedBounds.top + rectSize - touchSlop
        );

        // Each handle box reaches 1.2 times half the icon size on every side of its corner: a
        // 48-pixel icon gives 28.8. At the minimum side of 48, the two corner boxes overlap. The
        // checks below then give RESIZE first, then ROTATE, then the outline.
        final float coneSize = getDrawableSize() / 2f * 1.2f;
        final RectF resizeHandleBounds = new RectF(
                normalizedBounds.left + rectSize - coneSize,
                normalizedBounds.top - coneSize,
                normalizedBounds.left + rectSize + coneSize,
                normalizedBounds.top + coneSize
        );

        final RectF rotateHandleBounds = new RectF(
                normalizedBounds.left - coneSize,
                normalizedBounds.top - coneSize,
                normalizedBounds.left + coneSize,
                normalizedBounds.top + coneSize
        );

        if (resizeHandleBounds.contains(x, y)) {
            return ObjectPart.RESIZE;
        } else if (rotateHandleBounds.contains(x, y)) {
            return ObjectPart.ROTATE;
        } else if (rectBounds.contains(x, y) && !innerRectBounds.contains(x, y)) {
            return ObjectPart.OBJECT;
        }

        return ObjectPart.NONE;
    }
}
