/*
 * Maps times linearly onto a strip that leaves one handle width free at each side, time 0 at its
 * left edge and maximumDuration at its right. Frame cells are filled lazily: onDraw asks the
 * delegate for each cell without a bitmap, keyed by cell index, and setThumbnail brings the result
 * back; the requested map keeps a pending cell from being asked twice, and clearThumbnails cancels
 * those loads when cell times change. Touches pick a handle on down, drag it on move keeping a
 * minimum range, and end the drag or report a tap on up. Start is clamped to the duration and stop
 * between start and the duration, so duration, start and stop are set in that order.
 */
package com.altarel.IMP.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A filmstrip of a video with a selected time range: the cells show frames that the delegate
 * loads, the two handles move the start and the end of the range, and a mark shows the playback
 * position. Times are in microseconds.
 */
public class TimeRangeSelectorView extends View {

    public interface Delegate {
        void loadThumbnail(TimeRangeSelectorView view, Object key, long time, int desiredWidth, int desiredHeight);

        void cancelThumbnail(TimeRangeSelectorView view, Object key);

        void onSelectorTapped(TimeRangeSelectorView view);

        void onDragStarted(TimeRangeSelectorView view);

        void onDragEnded(TimeRangeSelectorView view);

        void onRangeChanged(TimeRangeSelectorView view, long start, long stop);
    }

    /**
     * One second in microseconds, the shortest range a drag leaves between the handles.
     */
    private static final long MINIMUM_RANGE = 1000000L;
    private static final int NO_HANDLE = 0;
    private static final int START_HANDLE = 1;
    private static final int STOP_HANDLE = 2;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> thumbnails = new HashMap<>();
    /**
     * Cells whose load was asked for and not yet answered by setThumbnail.
     */
    private final Map<Integer, Boolean> requested = new HashMap<>();
    /**
     * Also the reach of a handle's touch area; a quarter of it is the movement after which a
     * release is no longer a tap.
     */
    private final float handleWidth;

    private Delegate delegate;
    private long maximumDuration;
    private long timeRangeStart;
    private long timeRangeStop;
    private long currentTimeMark = -1;
    private float cellAspectRatio = 1.0f;
    private int draggedHandle = NO_HANDLE;
    private float downX;
    private boolean moved;
    private boolean playing;

    public TimeRangeSelectorView(Context context) {
        this(context, null);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleWidth = 16 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * density);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    /**
     * A new duration drops the frames loaded for the old one.
     */
    public void setMaximumDuration(long maximumDuration) {
        if (this.maximumDuration != maximumDuration) {
            this.maximumDuration = maximumDuration;
            // Cell times are fractions of the duration, so frames loaded for the old one no longer
            // fit.
            clearThumbnails();
            invalidate();
        }
    }

    public long getTimeRangeStart() {
        return timeRangeStart;
    }

    public void setTimeRangeStart(long start) {
        // E.g. 12,000,000 with a 10,000,000 duration becomes 10,000,000; the stop is not moved.
        timeRangeStart = Math.max(0, Math.min(start, maximumDuration));
        invalidate();
    }

    public long getTimeRangeStop() {
        return timeRangeStop;
    }

    public void setTimeRangeStop(long stop) {
        // A stop of 1,000,000 with start 2,000,000 becomes 2,000,000.
        timeRangeStop = Math.max(timeRangeStart, Math.min(stop, maximumDuration));
        invalidate();
    }

    /**
     * -1 hides the mark.
     */
    public void setCurrentTimeMark(long time) {
        currentTimeMark = time;
        invalidate();
    }

    /**
     * Width divided by height of each frame cell.
     */
    public void setCellAspectRatio(float ratio) {
        // Non-positive ratios are ignored; a new ratio changes cell widths and so each cell's
        // time.
        if (ratio > 0 && ratio != cellAspectRatio) {
            cellAspectRatio = ratio;
            clearThumbnails();
            invalidate();
        }
    }

    /**
     * The whole video is shown, so the strip is never zoomed.
     */
    public float getZoomFactor() {
        return 1.0f;
    }

    public void setThumbnail(Object key, Bitmap bitmap) {
        // The key is the Integer cell index handed to loadThumbnail; any other type fails the
        // cast.
        Integer cell = (Integer) key;
        requested.remove(cell);
        // A null bitmap only clears the request, so the next draw asks for the cell again.
        if (bitmap != null) {
            thumbnails.put(cell, bitmap);
        }
        invalidate();
    }

    public void animatePlaybackStarted() {
        // playing keeps the playback mark visible even while a handle is dragged.
        playing = true;
        animate().cancel();
        animate().alpha(1f).setDuration(150).start();
    }

    public void animatePlaybackStopped() {
        playing = false;
        animate().cancel();
        animate().alpha(1f).setDuration(150).start();
    }

    private void clearThumbnails() {
        if (delegate != null) {
            // Each pending load is cancelled with the key it was requested with; dropped bitmaps
            // are not recycled here.
            for (Integer cell : requested.keySet()) {
                delegate.cancelThumbnail(this, cell);
            }
        }
        requested.clear();
        thumbnails.clear();
    }

    private float stripLeft() {
        return getPaddingLeft() + handleWidth;
    }

    private float stripWidth() {
        // At least 1, so xToTime and the cell count in onDraw never divide by zero.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleWidth);
    }

    private float timeToX(long time) {
        if (maximumDuration <= 0) {
            return stripLeft();
        }
        // E.g. strip left 50, width 1000, duration 10,000,000: time 2,500,000 lands at 50 + 1000 ×
        // 0.25 = 300.
        return stripLeft() + stripWidth() * time / maximumDuration;
    }

    private long xToTime(float x) {
        // Inverse of timeToX; x outside the strip is clamped to its ends, keeping the result in
        // 0..duration.
        float fraction = Math.max(0, Math.min(1, (x - stripLeft()) / stripWidth()));
        return (long) (fraction * maximumDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int cellHeight = Math.max(1, bottom - top);
        int cellWidth = Math.max(1, Math.round(cellHeight * cellAspectRatio));
        float left = stripLeft();
        float width = stripWidth();
        // Rounded up, so the last cell is cut at the strip's right edge: a 1000 px strip with 60
        // px cells has 17 cells, the last from 960 to 1000.
        int cellCount = (int) Math.ceil(width / cellWidth);

        Rect destination = new Rect();
        for (int cell = 0; cell < cellCount; cell++) {
            int x = Math.round(left + cell * cellWidth);
            destination.set(x, top, Math.min(x + cellWidth, Math.round(left + width)), bottom);
            Bitmap bitmap = thumbnails.get(cell);
            // A recycled bitmap counts as missing; its request was already removed, so it is
            // requested again.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, destination, null);
            } else if (delegate != null && !requested.containsKey(cell) && maximumDuration > 0) {
                requested.put(cell, Boolean.TRUE);
                // Each cell asks for the frame at its centre: 60 px cells on a 1000 px strip with
                // duration 10,000,000 give cell 0 the time 300,000; the cap keeps the cut last
                // cell within the duration.
                long time = (long) ((cell + 0.5f) * cellWidth / width * maximumDuration);
                delegate.loadThumbnail(this, cell, Math.min(time, maximumDuration), cellWidth, cellHeight);
            }
        }

        float startX = timeToX(timeRangeStart);
        float stopX = timeToX(timeRangeStop);
        canvas.drawRect(left, top, startX, bottom, dimPaint);
        canvas.drawRect(stopX, top, left + width, bottom, dimPaint);
        canvas.drawRect(new RectF(startX, top, stopX, bottom), framePaint);

        // the handles
        markPaint.setStyle(Paint.Style.FILL);
        // The start handle lies left of startX and the stop handle right of stopX, so neither
        // covers the selected frames.
        canvas.drawRect(startX - handleWidth, top, startX, bottom, markPaint);
        canvas.drawRect(stopX, top, stopX + handleWidth, bottom, markPaint);

        // The mark is hidden while a handle is dragged unless playback runs.
        if (currentTimeMark >= 0 && (playing || draggedHandle == NO_HANDLE)) {
            float markX = timeToX(currentTimeMark);
            canvas.drawLine(markX, top, markX, bottom, markPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                moved = false;
                float startX = timeToX(timeRangeStart);
                float stopX = timeToX(timeRangeStop);
                // Each touch area is two handle widths wide around the handle's centre, e.g.
                // startX 300 with 48 px handles hits from 228 to 324; start is tested first, so it
                // wins where the areas overlap.
                if (Math.abs(downX - (startX - handleWidth / 2)) <= handleWidth) {
                    draggedHandle = START_HANDLE;
                } else if (Math.abs(downX - (stopX + handleWidth / 2)) <= handleWidth) {
                    draggedHandle = STOP_HANDLE;
                } else {
                    draggedHandle = NO_HANDLE;
                }
                if (draggedHandle != NO_HANDLE && delegate != null) {
                    delegate.onDragStarted(this);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once set, moved stays true for the gesture.
                if (Math.abs(event.getX() - downX) > handleWidth / 4) {
                    moved = true;
                }
                if (draggedHandle == NO_HANDLE) {
                    return true;
                }
                // For videos shorter than MINIMUM_RANGE the minimum is the whole duration.
                long minimum = Math.min(MINIMUM_RANGE, maximumDuration);
                // The finger is shifted half a handle toward the range, so it holds the handle's
                // centre rather than the range edge.
                long time = xToTime(draggedHandle == START_HANDLE ? event.getX() + handleWidth / 2 : event.getX() - handleWidth / 2);
                if (draggedHandle == START_HANDLE) {
                    // E.g. stop 5,000,000: dragging start to 4,800,000 leaves it at 4,000,000, one
                    // second before stop.
                    timeRangeStart = Math.max(0, Math.min(time, timeRangeStop - minimum));
                } else {
                    timeRangeStop = Math.min(maximumDuration, Math.max(time, timeRangeStart + minimum));
                }
                invalidate();
                if (delegate != null) {
                    // Reported on each move, whether or not the range changed.
                    delegate.onRangeChanged(this, timeRangeStart, timeRangeStop);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (draggedHandle != NO_HANDLE) {
                    draggedHandle = NO_HANDLE;
                    if (delegate != null) {
                        delegate.onDragEnded(this);
                    }
                } else if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP && delegate != null) {
                    delegate.onSelectorTapped(this);
                }
                // Redraws so the mark hidden during a drag comes back.
                invalidate();
                return true;
            }
            default:
                return true;
        }
    }
}
