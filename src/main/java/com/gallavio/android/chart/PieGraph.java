/*
 * Draws one filled, anti-aliased light-gray disc centered in the view, as large as fits inside the
 * padding.
 */
package com.gallavio.android.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round storage graph of the side menu account item: a disc in the size of the view.
 */
public class PieGraph extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieGraph(Context context) {
        this(context, null);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the smaller inner side: a 200 by 120 view with 10 px padding all round gives
        // min(180, 100) / 2 = 50.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Skips drawing when the padding leaves no room.
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
