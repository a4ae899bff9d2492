/*
 * Draws a column of index titles, one band per entry, and turns touches on the column into table
 * scrolls. Measuring, drawing and touch handling all walk the entries in list order and size each
 * band with rowHeight, so the band a title is drawn in is the band that answers touches for it.
 * The current position, set from outside or here on touch, picks the entries drawn in highlight
 * colors.
 */
package com.altarel.IMP.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The index column at the side of a table: one title per section, chapters in their own style,
 * the section on screen highlighted. Touching or dragging over a title scrolls the table to it.
 */
public class SectionIndexView extends View {

    /**
     * One index entry: its title, the flat table position it starts at and how many rows it
     * spans.
     */
    public static class SectionIndexItem {
        public String title;
        public int position;
        public int rowCount;
        public boolean isChapter;
    }

    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chapterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<SectionIndexItem> items = new ArrayList<>();
    /**
     * May stay null; touches then only move the highlight.
     */
    private TableView tableView;
    private int sectionTextColor;
    private int sectionHighlightColor;
    private int chapterTextColor;
    private int chapterHighlightColor;
    private int sectionSpacing;
    private int chapterSpacing;
    private int currentPosition;

    public SectionIndexView(Context context) {
        super(context);
        sectionPaint.setTextAlign(Paint.Align.CENTER);
        chapterPaint.setTextAlign(Paint.Align.CENTER);
        chapterPaint.setFakeBoldText(true);
    }

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public int getSectionTextColor() {
        return sectionTextColor;
    }

    public void setSectionTextColor(int color) {
        sectionTextColor = color;
        invalidate();
    }

    public int getSectionHighlightColor() {
        return sectionHighlightColor;
    }

    public void setSectionHighlightColor(int color) {
        sectionHighlightColor = color;
        invalidate();
    }

    public float getSectionTextSize() {
        return sectionPaint.getTextSize();
    }

    public void setSectionTextSize(int size) {
        // Text size changes the band heights and the widest title, so a new layout is needed, not
        // just a redraw.
        sectionPaint.setTextSize(size);
        requestLayout();
    }

    public int getSectionSpacing() {
        return sectionSpacing;
    }

    public void setSectionSpacing(int spacing) {
        sectionSpacing = spacing;
        requestLayout();
    }

    public void setChapterTextColor(int color) {
        chapterTextColor = color;
        invalidate();
    }

    public void setChapterHighlightColor(int color) {
        chapterHighlightColor = color;
        invalidate();
    }

    public void setChapterTextSize(int size) {
        chapterPaint.setTextSize(size);
        requestLayout();
    }

    public void setChapterSpacing(int spacing) {
        chapterSpacing = spacing;
        requestLayout();
    }

    /**
     * A null list empties the index.
     */
    public void setIndexEntries(List<SectionIndexItem> entries) {
        // The list is copied, so later changes to the caller's list don't reach the index; the
        // entry objects themselves are shared.
        items.clear();
        if (entries != null) {
            items.addAll(entries);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The flat table position of the first visible row.
     */
    public void setCurrentPosition(int position) {
        // Redraws only when the position actually changes.
        if (position != currentPosition) {
            currentPosition = position;
            invalidate();
        }
    }

    public void setVisibilityAnimated(int visibility, boolean animated) {
        setVisibilityAnimated(visibility, animated, 0L);
    }

    public void setVisibilityAnimated(final int visibility, boolean animated, long delay) {
        // Cancelling first means a fade-out still running can't hide the view after this call, as
        // ViewPropertyAnimator runs an end action only when its animation ends normally.
        animate().cancel();
        if (!animated) {
            // Alpha is set too, so a later animated show or hide starts from the matching opacity.
            setAlpha(visibility == View.VISIBLE ? 1f : 0f);
            setVisibility(visibility);
            return;
        }
        if (visibility == View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // The animator is reused between calls, so the end action of an earlier fade-out is
            // replaced with null here.
            animate().alpha(1f).setStartDelay(delay).setDuration(250).withEndAction(null).start();
        } else {
            animate().alpha(0f).setStartDelay(delay).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(visibility);
                }
            }).start();
        }
    }

    /**
     * Band height of an entry: its paint's text size plus its kind's spacing, e.g. size 30 and
     * spacing 10 give 40 px.
     */
    private float rowHeight(SectionIndexItem item) {
        Paint paint = item.isChapter ? chapterPaint : sectionPaint;
        return paint.getTextSize() + (item.isChapter ? chapterSpacing : sectionSpacing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        float height = 0;
        for (SectionIndexItem item : items) {
            Paint paint = item.isChapter ? chapterPaint : sectionPaint;
            if (item.title != null) {
                width = Math.max(width, paint.measureText(item.title));
            }
            height += rowHeight(item);
        }
        // The widest title and the sum of all bands, plus padding; resolveSize then fits them into
        // the parent's constraints.
        int measuredWidth = (int) Math.ceil(width) + getPaddingLeft() + getPaddingRight();
        int measuredHeight = (int) Math.ceil(height) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints center their text, so x is the middle of the padded width.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float y = getPaddingTop();
        for (SectionIndexItem item : items) {
            // An entry covers rows position to position + rowCount - 1, at least one row: an entry
            // at 10 with 3 rows is current for 10, 11 and 12, one with 0 rows for 10 only.
            boolean current = currentPosition >= item.position && currentPosition < item.position + Math.max(1, item.rowCount);
            Paint paint = item.isChapter ? chapterPaint : sectionPaint;
            // The paints are shared by all entries of a kind, so the color is set again for each
            // entry.
            if (item.isChapter) {
                paint.setColor(current ? chapterHighlightColor : chapterTextColor);
            } else {
                paint.setColor(current ? sectionHighlightColor : sectionTextColor);
            }
            // y moves to the band's bottom first; the baseline sits half the spacing above it,
            // e.g. a band from 0 with size 30 and spacing 10 draws at 35.
            y += rowHeight(item);
            if (item.title != null) {
                canvas.drawText(item.title, x, y - (item.isChapter ? chapterSpacing : sectionSpacing) / 2f, paint);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            // Up and cancel are consumed; other actions return false.
            return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        }
        // Same band walk as onDraw: the first band whose bottom lies below the finger is hit, so a
        // touch in the top padding picks the first entry and one below the last band picks none.
        float y = getPaddingTop();
        for (SectionIndexItem item : items) {
            y += rowHeight(item);
            if (event.getY() < y) {
                if (tableView != null) {
                    tableView.scrollToOffset(item.position, 0);
                }
                // The highlight follows the touch at once, whether or not a table is attached.
                setCurrentPosition(item.position);
                break;
            }
        }
        return true;
    }
}
