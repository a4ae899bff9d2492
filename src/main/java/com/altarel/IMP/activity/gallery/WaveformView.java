/*
 * Draws an audio waveform as a row of rounded bars around a fixed start marker at the horizontal
 * center, with a "current / total" time label above it, and lets the user drag sideways to move
 * the start position. Amplitudes, per-sample time ranges and the buffered range all come from a
 * DataSource. When a drag goes past the buffered data, the view asks the source for the next
 * chunk, and reload() must be called afterwards to clear the pending-request flag and refresh the
 * ranges. Layout-dependent values are recomputed lazily on the next draw after anything clears
 * mIsGeometryValid. Drags are reported through the listener: will-begin on touch down,
 * onPositionChange for each changed position, and did-end posted after release.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import java.util.Locale;

/**
 * All positions and ranges in this view are in microseconds, and all sizes are in pixels.
 */
public class WaveformView extends View {
    /**
     * Pixel default, replaced by the sampleWidth attribute when present; bars advance by width
     * plus spacing, so 6 + 2 gives 8 px per sample.
     */
    private static final int SAMPLE_WIDTH = 6;
    private static final int SAMPLE_SPACING = 2;
    private static final int MIN_SAMPLE_HEIGHT = 2;
    private static final int TEXT_BOTTOM_SPACING = 50;
    /**
     * Raw pixels, not scaled by display density.
     */
    private static final float CORNER_RADIUS = 7;
    private static final float DEFAULT_TEXT_SIZE = 15.0f;
    private static final long US_IN_SEC = 1000000;

    /**
     * getSampleAtIndex may return a negative value for a missing sample; getSampleHeight turns any
     * negative amplitude into height 0, which ends both bar-drawing loops in onDraw.
     */
    public static interface DataSource {
        public int MISSING_SAMPLE_DATA = -1;

        public long getFileDuration();
        public long getPerSampleRange();
        public long getSampleBufferRange();

        public void requestNextChunk();
        public int indexOfSampleAtTime(long timePosition);
        public float getSampleAtIndex(int idx);
        public boolean hasAvailableDataForTime(long timePosition);
    }

    public static interface WaveformOnPositionChangeListener {
        public void onPositionChange(long newPosition);
        public void onPositionChangeWillBegin();
        public void onPositionChangeDidEnd();
    }

    /**
     * Reused for every bar and the marker, so onDraw allocates no rectangles.
     */
    private RectF mRect = new RectF();
    private Paint mPlayedSamplePaint;
    private Paint mNextSamplePaint;
    private Paint mStartLinePaint;
    private TextPaint mCurrentPositionTextPaint;
    private TextPaint mDurationTextPaint;

    private GestureDetector mFlingGestureDetector;

    private DataSource mDataSource;
    private WaveformOnPositionChangeListener mOnPositionChangeListener;

    private int mPlayedSampleColor;
    private int mNextSampleColor;
    private int mStartLineColor;
    private int mCurrentPositionTextColor;
    private int mDurationTextColor;

    /**
     * Time shown under the center marker; bars to the right of center start at this position's
     * sample index.
     */
    private long mStartPositionUS;
    /**
     * Touch-down x and start position form the anchor that every move is measured from.
     */
    private float mTouchStartX;
    private long mTouchStartPositionUS;

    private int mSampleWidth = SAMPLE_WIDTH;
    private int mSampleSpacing = SAMPLE_SPACING;
    private int mTextBottomSpacing = TEXT_BOTTOM_SPACING;
    /**
     * While true, the time label follows mDisplayDurationUS instead of the played position.
     */
    private boolean mIsSeeking;

    private float mTimingsTextSize;

    /**
     * Maximum bar height as a fraction of the marker height; 0.9 with a 120 px marker gives 108
     * px.
     */
    private float mAmplitudeToStartLineHeightRatio = 0.9f;

    /**
     * -1 means the duration has not been read yet; reload reads it only while it is still -1.
     */
    private long mDurationUS = -1;              // full file duration
    private long mSampleBufferRange;            // sample data range provided by data source
    private long mPlayedPositionUS = -1;        // playback position
    private long mSampleRangeUS;                // playback time range per sample

    private String mDurationString;
    private int mTimingsTextHeight;
    private int mCurrentTimeTextWidth;
    private int mDurationStringWidth;

    private int mStartingMarkHeight;
    private int mStartingMarkY;
    private int mSampleCenterY;
    private int mTimingsY;
    private int mCenterX;

    private int mContentMinX;                   // content bounds. Leftmost drawable point
    private int mContentMaxX;                   // content bounds. Rightmost drawable point

    private int mMaxSampleHeight;
    private int mSampleRectHalfWidth;

    /**
     * Upper bounds for the two clamp methods, computed in validateGeometryData.
     */
    private long mClampedStartPosition;         // cached calculations
    private long mClampedPlayedPosition;
    /**
     * Cleared by invalidateGeometry; touches are ignored until a draw has validated it again.
     */
    private boolean mIsGeometryValid;

    private boolean mHasAudioData;              // if false we omit all drawing operations
    private boolean mIsRequestInProgress;       // do we have a pending request for sample data
    private boolean mHasAllDataAvailable;       // all sample data for file available

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context) {
        this(context, null);
    }

    /**
     * Colors and text size come first from resources, then from XML attributes if any are given,
     * and the paints are built last so they pick up the final values.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = getResources();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mPlayedSampleColor = ResourcesCompat.getColor(res, R.color.grey_aaaaaa, context.getTheme());
        mNextSampleColor = ResourcesCompat.getColor(res, R.color.green_077e82, context.getTheme());
        mStartLineColor = ResourcesCompat.getColor(res, R.color.blue_0398e6, context.getTheme());
        mCurrentPositionTextColor = ResourcesCompat.getColor(res, R.color.green_077e82, context.getTheme());
        mDurationTextColor = Color.WHITE;

        // Converts 15 dp to pixels; at density 2 this gives 30 px.
        mTimingsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, metrics);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveformView);
            try {
                mPlayedSampleColor = ta.getColor(R.styleable.WaveformView_playedSampleColor, mPlayedSampleColor);
                mNextSampleColor = ta.getColor(R.styleable.WaveformView_nextSampleColor, mNextSampleColor);
                mStartLineColor = ta.getColor(R.styleable.WaveformView_startLineColor, mStartLineColor);
                mCurrentPositionTextColor = ta.getColor(R.styleable.WaveformView_currentPositionTextColor,
                        mCurrentPositionTextColor);
                mDurationTextColor = ta.getColor(R.styleable.WaveformView_durationTextColor, mDurationTextColor);
                // The fallback is truncated to whole pixels, so a 22.5 px default becomes 22.
                mTimingsTextSize = ta.getDimensionPixelSize(R.styleable.WaveformView_timingsTextSize, (int)mTimingsTextSize);
                mTextBottomSpacing = ta.getDimensionPixelSize(R.styleable.WaveformView_textBottomSpacing, mTextBottomSpacing);

                mSampleWidth = ta.getDimensionPixelSize(R.styleable.WaveformView_sampleWidth, mSampleWidth);
                mSampleSpacing = ta.getDimensionPixelSize(R.styleable.WaveformView_sampleSpacing, mSampleSpacing);
                mAmplitudeToStartLineHeightRatio = ta.getFloat(R.styleable.WaveformView_amplitudeHeightToStartLineHeightRatio,
                        mAmplitudeToStartLineHeightRatio);
            } catch (Exception e) {

            } finally {
                // The TypedArray is recycled whether or not reading it throws.
                ta.recycle();
            }
        }

        mPlayedSamplePaint = new Paint();
        mPlayedSamplePaint.setAntiAlias(false);
        mPlayedSamplePaint.setColor(mPlayedSampleColor);

        mNextSamplePaint = new Paint();
        mNextSamplePaint.setAntiAlias(false);
        mNextSamplePaint.setColor(mNextSampleColor);

        mStartLinePaint = new Paint();
        mStartLinePaint.setAntiAlias(false);
        mStartLinePaint.setColor(mStartLineColor);

        mCurrentPositionTextPaint = new TextPaint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mCurrentPositionTextPaint.setTextSize(mTimingsTextSize);
        mCurrentPositionTextPaint.setColor(mCurrentPositionTextColor);

        mDurationTextPaint = new TextPaint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mDurationTextPaint.setTextSize(mTimingsTextSize);
        mDurationTextPaint.setColor(mDurationTextColor);

        // The detector receives every touch event from onTouchEvent, and only its fling callback
        // is hooked.
        mFlingGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        handleFling(velocityX);

                        return true;
                    }
                });
    }

    /**
     * Any layout pass marks the geometry stale, so the next draw recomputes it for the new size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        invalidateGeometry();
    }

    /**
     * resolveSize uses the exact size when given; otherwise it uses the suggested minimum (capped
     * by an AT_MOST limit), so wrap_content shrinks to the minimum size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until reload has found data for the played position.
        if (!mHasAudioData) {
            return;
        }

        final int width = getWidth();
        final int height = getHeight();

        if (!mIsGeometryValid) {
            validateGeometryData(width, height);
        }

        // During a drag the label shows the dragged start position; otherwise it shows playback.
        final long timeStampUS = mIsSeeking ? mDisplayDurationUS : mPlayedPositionUS;

        final String currentTimeString = getFormattedTimeString(timeStampUS);
        final int labelsDataWidth = (mCurrentTimeTextWidth + mDurationStringWidth);

        // Centers the label pair; widths 40 and 60 around center 200 start the text at x 150.
        final int totalLabelsStartX = mCenterX - (labelsDataWidth / 2);
        final float totalLabelsY = mTimingsY;

        canvas.drawText(currentTimeString, totalLabelsStartX, totalLabelsY, mCurrentPositionTextPaint);
        canvas.drawText(mDurationString, totalLabelsStartX + mCurrentTimeTextWidth, totalLabelsY, mDurationTextPaint);

        // The sample at the start position is drawn at the center, and further samples follow to
        // the right.
        final int rightSamplesStartIndex = sampleIdxAtTime(mStartPositionUS);
        // On the right, bars with an index at or below this one use the played color, and later
        // bars use the next color.
        final int leftSamplesStartIndex = sampleIdxAtTime(mPlayedPositionUS);
        int currentSampleIdx = rightSamplesStartIndex;

        int sampleHeight = getSampleHeight(currentSampleIdx);
        int sampleStartX = mCenterX - mSampleRectHalfWidth;

        // Stops at the right content edge or at the first missing sample, whichever comes first.
        while ((sampleStartX < mContentMaxX) &&
                (sampleHeight > 0)) {
            final int sampleStartY = mSampleCenterY - (sampleHeight / 2);

            mRect.set(sampleStartX,
                    sampleStartY,
                    sampleStartX + mSampleWidth,
                    sampleStartY + sampleHeight);
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, (currentSampleIdx <= leftSamplesStartIndex) ? mPlayedSamplePaint : mNextSamplePaint);

            sampleStartX = sampleStartX + mSampleWidth + mSampleSpacing;
            currentSampleIdx++;
            sampleHeight = getSampleHeight(currentSampleIdx);

        }

        // The left pass begins one sample before center, at the right edge of that bar, and draws
        // every bar in the played color.
        currentSampleIdx = rightSamplesStartIndex - 1;
        sampleStartX = mCenterX - mSampleRectHalfWidth - mSampleSpacing;
        sampleHeight = getSampleHeight(currentSampleIdx);

        while ((sampleStartX > mContentMinX) &&
                (sampleHeight > 0)) {
            final int sampleStartY = mSampleCenterY - (sampleHeight / 2);

            // Rectangles grow leftwards from sampleStartX, which is the bar's right edge here.
            mRect.set(sampleStartX - mSampleWidth,
                    sampleStartY,
                    sampleStartX,
                    sampleStartY + sampleHeight);
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPlayedSamplePaint);

            sampleStartX = sampleStartX - mSampleWidth - mSampleSpacing;
            currentSampleIdx--;
            sampleHeight = getSampleHeight(currentSampleIdx);
        }

        // Drawn last so it covers the center bar; it has the same x and width but spans the full
        // marker height.
        final int startX = mCenterX - mSampleRectHalfWidth;
        final int startY = mStartingMarkY;

        mRect.set(startX, startY, startX + mSampleWidth, startY + mStartingMarkHeight);
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mStartLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before geometry exists means the view does not receive the rest of that
        // gesture.
        if (!mIsGeometryValid) {
            return false;
        }

        mFlingGestureDetector.onTouchEvent(event);
        final float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handleTouchStart(x);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleTouchMove(x);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handleTouchEnd();
                break;
            }
        }

        // Consuming every event keeps MOVE and UP coming after DOWN.
        return true;
    }

    // Accessors

    public void setDataSource(DataSource dataSource) {
        // Only marks geometry stale; duration and ranges are read later by reload.
        mDataSource = dataSource;
        invalidateGeometry();
    }

    public long getStartPosition() {
        return mStartPositionUS;
    }

    public long getPlayedPosition() {
        return mPlayedPositionUS;
    }

    /**
     * No clamping is applied here, and the clamp bounds are not recomputed.
     */
    public void setStartPosition(long startPosition) {
        mStartPositionUS = startPosition;
        invalidate();
    }

    /**
     * Marks geometry stale so the next draw re-clamps this value against mClampedPlayedPosition.
     */
    public void setPlayedPosition(long playedPosition) {
        mPlayedPositionUS = playedPosition;
        invalidateGeometry();
    }

    /**
     * Applied at the next geometry validation, where it is subtracted from the start-position
     * upper bound.
     */
    public void setMinSelectableRange(long minSelectableRange) {
        mMinSelectableRange = minSelectableRange;
    }

    public void setOnPositionChangeListener(WaveformOnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
    }

    /**
     * The first call with a source reads the duration, aligns playback with the start position and
     * checks that data exists there; later calls only refresh the ranges. Clearing
     * mIsRequestInProgress lets a later drag request another chunk.
     */
    public void reload() {
        if (mDataSource != null) {
            if (mDurationUS == -1) {
                mDurationUS = mDataSource.getFileDuration();

                mPlayedPositionUS = mStartPositionUS;
                mHasAudioData = mDataSource.hasAvailableDataForTime(mPlayedPositionUS);
            }

            updateSampleRanges();
        } else {
            mHasAudioData = false;
        }

        mIsRequestInProgress = false;
        invalidateGeometry();
    }

    // Private

    private void updateSampleRanges() {
        if (mDataSource == null) {
            return;
        }

        mSampleBufferRange = mDataSource.getSampleBufferRange();
        mSampleRangeUS = mDataSource.getPerSampleRange();
        // Requires the buffered range to match the duration exactly; anything else keeps chunk
        // requests enabled.
        mHasAllDataAvailable = mDurationUS == mSampleBufferRange;
    }

    private void requestDataAtTime() {
        // Allows one outstanding request at a time; only reload clears the flag.
        if (mIsRequestInProgress) {
            return;
        }

        mIsRequestInProgress = true;
        mDataSource.requestNextChunk();
    }

    private int sampleIdxAtTime(long timePosition) {
        return mDataSource.indexOfSampleAtTime(timePosition);
    }

    /**
     * Bounds to [0, mClampedStartPosition]: with a bound of 50,000,000, an input of 60,000,000
     * gives 50,000,000 and -5 gives 0. The max comes last, so a negative bound yields 0.
     */
    private long clampStartPosition(long startPosition) {
        return Math.max(0, Math.min(startPosition, mClampedStartPosition));
    }

    private long clampPlayedPosition(long playedPosition) {
        return Math.max(0, Math.min(playedPosition, mClampedPlayedPosition));
    }

    /**
     * Scales amplitude by mMaxSampleHeight with a 2 px floor: max 100 and amp 0.005 give 0.5,
     * raised to 2. A negative amplitude gives 0, which stops drawing.
     */
    private int getSampleHeight(int sampleIdx) {
        final float amp = mDataSource.getSampleAtIndex(sampleIdx);
        if (amp < 0.0f) {
            return 0;
        }

        return (int) Math.max(MIN_SAMPLE_HEIGHT, mMaxSampleHeight * amp);
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 125,500,000 µs gives "2:05"
     * and 3725 s gives "62:05".
     */
    private String getFormattedTimeString(long timeUS) {
        long sec = timeUS / US_IN_SEC;
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    private int pixelsPerSample() {
        return mSampleWidth + mSampleSpacing;
    }

    private float samplesPerHorizontalSize(float sizeInPixels) {
        return sizeInPixels / pixelsPerSample();
    }

    /**
     * A 40 px drag at 8 px per sample spans 5 samples; at 20,000 µs per sample that is 100,000 µs.
     */
    private long pixelsToDurationUs(float sizeInPixels) {
        return (long) (samplesPerHorizontalSize(sizeInPixels) * mSampleRangeUS);
    }

    private void updatePosition(long newPosition) {
        // When the requested position is past the clamp and data is still partial, a chunk is
        // requested but the position stays at the bound until reload and a new geometry pass raise
        // it.
        long clampedStart = clampStartPosition(newPosition);
        if (!mHasAllDataAvailable) {
            if (newPosition > clampedStart) {
                requestDataAtTime();
            }
        }

        // The listener hears only actual changes, but a redraw always happens.
        if (clampedStart != mStartPositionUS) {
            mDisplayDurationUS = clampedStart;
            mStartPositionUS = clampedStart;

            if (mOnPositionChangeListener != null) {
                mOnPositionChangeListener.onPositionChange(clampedStart);
            }
        }

        invalidate();
    }

    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    /**
     * Stacks, from the top: label baseline at padding plus text height, then the bottom spacing,
     * then a band of fixedContentHeight ending at the bottom padding. With h 200, no padding, text
     * height 30 and spacing 50, the band is 120 tall, the marker spans y 80 to 200 and bars center
     * at y 140.
     */
    private void validateGeometryData(int w, int h) {
        final int paddingT = getPaddingTop();
        final int paddingB = getPaddingBottom();
        final int paddingL = getPaddingLeft();
        final int paddingR = getPaddingRight();

        final int contentMaxY = h - paddingB;
        final int contentHeight = contentMaxY - paddingT;

        if (mPlayedPositionUS == -1) {
            mPlayedPositionUS = mStartPositionUS;
        }

        // The label is measured only once, while the width is still 0. The current-time slot takes
        // the width of the duration text in the current-position paint, so " / total" starts at
        // the same x on every frame.
        if (mDurationStringWidth == 0) {
            Rect textBounds = new Rect();
            mDurationString = getFormattedTimeString(mDurationUS);

            mCurrentPositionTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), textBounds);
            mCurrentTimeTextWidth = textBounds.width();
            mDurationString = " / " + mDurationString;
            mDurationTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), textBounds);
            mDurationStringWidth = textBounds.width();
            mTimingsTextHeight = textBounds.height();
        }

        int fixedContentHeight = contentHeight - mTimingsTextHeight - mTextBottomSpacing;

        mCenterX = w / 2;
        mTimingsY = paddingT + mTimingsTextHeight;
        mContentMinX = paddingL;
        mContentMaxX = w - paddingR;
        mStartingMarkHeight = fixedContentHeight;
        mMaxSampleHeight = (int) (fixedContentHeight * mAmplitudeToStartLineHeightRatio);

        mSampleRectHalfWidth = mSampleWidth / 2;
        mSampleCenterY = mTimingsY + mTextBottomSpacing + (fixedContentHeight / 2);
        mStartingMarkY = contentMaxY - fixedContentHeight;

        // whole samples that fit between the center and the right edge
        final long contentRangeUS = (mContentMaxX - mCenterX) / pixelsPerSample() * mSampleRangeUS;
        // The division is integer: with 200 px right of center at 8 px per sample and 20,000 µs
        // per sample, the range is 25 samples, or 500,000 µs. A 10,000,000 µs buffer then caps
        // playback at 9,500,000 and the start at that minus mMinSelectableRange.
        mClampedStartPosition = (mHasAllDataAvailable ? mDurationUS : mSampleBufferRange - contentRangeUS) - mMinSelectableRange;
        mClampedPlayedPosition = (mHasAllDataAvailable ? mDurationUS : mSampleBufferRange - contentRangeUS);

        // The played position is re-clamped on every validation, including after
        // setPlayedPosition.
        mPlayedPositionUS = clampPlayedPosition(mPlayedPositionUS);
        mIsGeometryValid = true;
    }

    // Gesture Handling

    private void handleTouchStart(float x) {
        // Anchors the drag at the current start, and the label switches to the drag position.
        mIsSeeking = true;

        mTouchStartX = x;
        mTouchStartPositionUS = mStartPositionUS;
        mDisplayDurationUS = mTouchStartPositionUS;

        if (mOnPositionChangeListener != null) {
            mOnPositionChangeListener.onPositionChangeWillBegin();
        }
    }

    private void handleTouchMove(float x) {
        // Moving the finger left gives a positive drift and a later time: touch-down at x 300 and
        // a move to x 260 give a drift of 40 px.
        final float xDrift = mTouchStartX - x;
        final long deltaPos = pixelsToDurationUs(xDrift);
        updatePosition(mTouchStartPositionUS + deltaPos);
    }

    private void handleTouchEnd() {
        // Did-end is posted, so it runs after this method returns and the listener sees playback
        // already moved to the released start position with seeking off.
        mTouchStartPositionUS = 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnPositionChangeListener != null) {
                    mOnPositionChangeListener.onPositionChangeDidEnd();
                }
            }
        });

        mPlayedPositionUS = mStartPositionUS;
        mIsSeeking = false;
    }

    private void handleFling(float sizeInSeconds) {

    }

    /**
     * Subtracted from the start-position bound in validateGeometryData.
     */
    private long mMinSelectableRange;
    /**
     * Label value during a drag; set on touch down and on each accepted position change.
     */
    private long mDisplayDurationUS;
}
