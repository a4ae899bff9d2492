/*
 * Circle markup shape drawn as an outline with the inherited Paint and, while selected, a resize
 * icon centered on the circle's topmost point. Fields are final, so move, rotate and resize each
 * build a new CircleObject that reuses the same Paint and icon references. hitTest looks for the
 * handle at the same spot draw puts it, so a RESIZE or OBJECT result tells the caller whether to
 * call resize or move next.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircleObject extends ShapeObject {
    public final float centerX;
    public final float centerY;
    public final float radius;
    public final Drawable icon;

    public CircleObject(Paint paint, float centerX, float centerY, float radius, Drawable resizeIcon) {
        super(paint);
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.icon = resizeIcon;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (selected) {
            int size = getDrawableSize();
            int left = Math.round(centerX - size / 2f);
            // The icon is centered on the top of the circle, y = centerY - radius, by shifting it
            // up and left by half its size.
            int top = Math.round(centerY - radius - size / 2f);
            drawIcon(icon, canvas, left, top, size);
        }
    }

    @Override
    public MarkupObject move(float dx, float dy) {
        return new CircleObject(paint, centerX + dx, centerY + dy, radius, icon);
    }

    @Override
    public MarkupObject rotate(float degrees) {
        // A circle looks the same at every angle, so the copy keeps the same center and radius.
        return new CircleObject(paint, centerX, centerY, radius, icon);
    }

    private int getDrawableSize() {
        return Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }

    @Override
    public ObjectPart hitTest(float x, float y) {
        float distance = (float) Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
        int coneSize = getDrawableSize() / 2;
        final RectF resizeHandleBounds = new RectF(
                centerX - coneSize,
                centerY - coneSize - radius,
                centerX + coneSize,
                centerY - radius + coneSize
        );

        // The handle is checked first, so it wins where it overlaps the ring. The ring test uses
        // half the icon size as tolerance: with radius 100 and a 48-pixel icon, only distances
        // strictly between 76 and 124 count as the outline, and the interior returns NONE.
        if (resizeHandleBounds.contains(x, y)) {
            return ObjectPart.RESIZE;
        } else if (distance < radius + coneSize && distance > radius - coneSize) {
            return ObjectPart.OBJECT;
        }

        return ObjectPart.NONE;
    }

    @Override
    public MarkupObject resize(float delta) {
        return new CircleObject(paint, centerX, centerY, radius + delta, icon);
    }
}
