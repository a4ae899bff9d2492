/*
 * Freehand markup stroke that holds a Path and draws it with the Paint kept by MarkupObject.
 * hitTest returns NONE for every point, and move, rotate and resize each return a new PathObject
 * over the same Path and Paint.
 */
package com.altarel.IMP.photoeditor.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PathObject extends MarkupObject {
    public final Path path;

    public PathObject(Path path, Paint paint) {
        super(MarkupType.PATH, paint);
        this.path = path;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public MarkupObject move(float dx, float dy) {
        return new PathObject(path, paint);
    }

    @Override
    public ObjectPart hitTest(float x, float y) {
        return ObjectPart.NONE;
    }

    @Override
    public MarkupObject rotate(float degrees) {
        return new PathObject(path, paint);
    }

    @Override
    public MarkupObject resize(float size) {
        return new PathObject(path, paint);
    }
}
