/*
 * Base type for markup drawn over a photo; each item records whether it is a freehand path or a
 * shape and which paint it uses. Subclasses supply hit testing, drawing and transforms. MarkupView
 * swaps the object that move, resize or rotate returns into its list and keeps the old one for
 * undo.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class MarkupObject {

    public enum MarkupType {
        PATH,
        SHAPE;

        public boolean isShape() {
            return (this == SHAPE);
        }
    }

    /**
     * Which part of an item a touch hit; MarkupView picks resize or rotate from RESIZE and ROTATE,
     * and treats NONE as a miss.
     */
    public static enum ObjectPart {
        NONE,
        OBJECT,
        RESIZE,
        ROTATE
    }

    public final Paint paint;
    public final MarkupType type;
    public boolean selected;


    //=====================================================================
    // ctor
    //=====================================================================

    public MarkupObject(MarkupType type, Paint paint) {
        this.type = type;
        this.paint = paint;
    }


    //=====================================================================
    // Public
    //=====================================================================

    public abstract ObjectPart hitTest(float x, float y);

    public abstract MarkupObject move(float tX, float tY);

    public abstract MarkupObject resize(float amount);

    public abstract MarkupObject rotate(float amount);

    public abstract void draw(Canvas canvas);


    //=====================================================================
    // Protected
    //=====================================================================

    protected void drawIcon(Drawable icon, Canvas canvas, int cX, int cY, int size) {
        // The bounds start at (cX, cY) and extend right and down, so cX=100, cY=50, size=24 gives
        // 100,50 to 124,74.
        icon.setBounds(new Rect(cX, cY, cX+size, cY+size));
        icon.draw(canvas);
    }
}
