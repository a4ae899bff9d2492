/*
 * Draws a time value as minutes:seconds, right-aligned on the bottom padding edge, with an
 * optional background drawable sized to fit just the text. Width and height come from maxTime, so
 * the view's size stays the same as currentTime changes. The text for currentTime is formatted
 * lazily in onDraw and cached until setCurrentTime changes the value.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import bd.com.robi.mydrive.R;

import java.util.Locale;

public final class MediaTimeView extends View {
    private Drawable backgroundDrawable;
    private long currentTime;
    /**
     * Cache of the current text; null means it must be rebuilt on the next draw.
     */
    private String formattedTime;
    /**
     * Times are in microseconds; the default equals 3600 seconds, which formats as "60:00".
     */
    private long maxTime = 3600000000L;
    private StringBuffer measureBuffer;
    private TextPaint textPaint = new TextPaint(129);
    private Rect textBounds;
    private float textWidth;

    public MediaTimeView(Context context) {
        this(context, null);
    }

    public MediaTimeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MediaTimeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.textPaint.setColor(-16777216);
        this.textBounds = new Rect();
        this.measureBuffer = new StringBuffer(16);
        if (attributeSet != null) {
            // Style attributes override the text size and colour, with the existing paint values
            // as defaults, and the TypedArray is recycled even if reading fails.
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.MediaTimeView);
            try {
                TextPaint sizePaint = this.textPaint;
                sizePaint.setTextSize((float) obtainStyledAttributes.getDimensionPixelSize(R.styleable.MediaTimeView_textSize, (int) sizePaint.getTextSize()));
                TextPaint colorPaint = this.textPaint;
                colorPaint.setColor(obtainStyledAttributes.getColor(R.styleable.MediaTimeView_textColor, colorPaint.getColor()));
            } finally {
                obtainStyledAttributes.recycle();
            }
        }
    }

    private String formatTime(long time) {
        // Minutes are not wrapped into hours: 3,725,000,000 microseconds is 3725 seconds, which
        // gives "62:05".
        return String.format(Locale.US, "%d:%02d", new Object[]{Long.valueOf((time / 1000000) / 60), Long.valueOf((time / 1000000) % 60)});
    }

    public long getCurrentTime() {
        return this.currentTime;
    }

    public long getMaxTime() {
        return this.maxTime;
    }

    public int getTextColor() {
        return this.textPaint.getColor();
    }

    protected void onDraw(Canvas canvas) {
        // The text and its width are recomputed only after setCurrentTime clears the cache.
        if (this.formattedTime == null) {
            this.formattedTime = formatTime(this.currentTime);
            this.textPaint.getTextBounds(this.formattedTime, 0, this.formattedTime.length(), this.textBounds);
            this.textWidth = (float) this.textBounds.width();
        }
        int backgroundWidth = (int) (getPaddingLeft() + this.textWidth + getPaddingRight());
        int width = getWidth();
        int height = getHeight();
        Drawable drawable = this.backgroundDrawable;
        if (drawable != null) {
            // The background covers only the text plus horizontal padding at the right edge, not
            // the whole view.
            drawable.setBounds(width - backgroundWidth, 0, width, height);
            this.backgroundDrawable.draw(canvas);
        }
        canvas.drawText(this.formattedTime, (((float) width) - ((float) getPaddingRight())) - this.textWidth, (float) (height - getPaddingBottom()), this.textPaint);
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(accessibilityEvent);
        accessibilityEvent.setClassName(MediaTimeView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        accessibilityNodeInfo.setClassName(MediaTimeView.class.getName());
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            invalidate();
        }
    }

    /**
     * Sizes the view from a row of X characters, as many as maxTime formats to, so the width does
     * not change with the digits shown; resolveSize then fits the size to the parent's spec.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String formatTime = formatTime(this.maxTime);
        int length = formatTime.length();
        // measures a placeholder string as long as the longest time text
        this.measureBuffer.setLength(0);
        for (int index = 0; index < length; index++) {
            this.measureBuffer.append('X');
        }
        this.textPaint.getTextBounds(this.measureBuffer.toString(), 0, length, this.textBounds);
        setMeasuredDimension(resolveSize(this.textBounds.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(this.textBounds.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    public void setBackground(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    /**
     * The drawable is kept here and drawn by onDraw rather than being passed to View as its
     * background.
     */
    public void setBackgroundDrawable(Drawable drawable) {
        this.backgroundDrawable = drawable;
        invalidate();
    }

    /**
     * Only a changed value clears the cache and redraws.
     */
    public void setCurrentTime(long time) {
        if (this.currentTime != time) {
            this.currentTime = time;
            this.formattedTime = null;
            invalidate();
        }
    }

    public void setMaxTime(long time) {
        if (this.maxTime != time) {
            // Negative values are clamped to 0. A new maximum can change the measured width, so
            // this requests a layout instead of only invalidating.
            this.maxTime = Math.max(time, 0);
            requestLayout();
        }
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        invalidate();
    }
}
