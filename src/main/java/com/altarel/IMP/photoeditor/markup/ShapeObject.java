/*
 * Common base for outline shapes; it fixes the markup type to SHAPE.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Paint;

public abstract class ShapeObject extends MarkupObject {
    protected ShapeObject(Paint paint) {
        super(MarkupType.SHAPE, paint);
    }
}
