/*
 * Fills its bounds with a pill shape in the ColorDrawable's color. On every draw it rebuilds one
 * path from straight top and bottom edges joined by a half-circle cap at each end.
 */
package app.curation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class CapsuleDrawable extends ColorDrawable {

    /**
     * These three objects are kept as fields and are reset or overwritten on each draw, not
     * allocated per call.
     */
    private Path mPath = new Path();
    private RectF mArcRect = new RectF();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CapsuleDrawable(int color) {
        super(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // This holds the full height, not half of it, and serves as the width of each cap's
        // bounding square, so each cap is a semicircle whose diameter equals the height. For
        // bounds 0,0,100,20 the caps are drawn in the squares spanning x 80..100 and 0..20.
        int radius = bounds.bottom - bounds.top;
        mPath.reset();
        mPath.moveTo(bounds.left + radius, bounds.top);
        mPath.lineTo(bounds.right - radius, bounds.top);
        mArcRect.top    = bounds.top;
        mArcRect.right  = bounds.right;
        mArcRect.bottom = bounds.bottom;
        mArcRect.left   = mArcRect.right - radius;
        mPath.arcTo(mArcRect, 270, 180);
        mPath.lineTo(bounds.left + radius, bounds.bottom);
        mArcRect.top    = bounds.top;
        mArcRect.left   = bounds.left;
        mArcRect.bottom = bounds.bottom;
        mArcRect.right  = mArcRect.left + radius;
        mPath.arcTo(mArcRect, 90, 180);
        mPaint.setColor(getColor());
        // This runs after setColor so the drawable's own alpha replaces the alpha byte that
        // setColor took from the color.
        mPaint.setAlpha(getAlpha());
        canvas.drawPath(mPath, mPaint);
    }

}
