/*
 * Plays a GIF decoded into an android.graphics.Movie, scaled to fit the measure specs and centered
 * in the view. onMeasure picks one uniform scale and the scaled size. onLayout turns the leftover
 * space into centering offsets. onDraw advances a playback clock, draws the matching frame, then
 * schedules the next draw while the view is visible and not paused. Pausing freezes elapsedTime,
 * and resuming backdates startTime so playback continues from the frozen frame.
 */
package com.altarel.IMP.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import bd.com.robi.mydrive.R;

public class AnimatedGifView extends View {
    private Movie movie;

    /**
     * Uptime in ms that playback counts from; 0 means not yet started, and updateElapsedTime sets
     * it on the first unpaused draw.
     */
    private long startTime;
    /**
     * Uniform scale chosen in onMeasure; drawFrame divides the offsets by it because the canvas
     * itself is scaled.
     */
    private float scale;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Position inside the current loop in ms, in [0, duration) after updateElapsedTime; it is kept
     * while paused so resuming can restore it.
     */
    private int elapsedTime = 0;
    /**
     * Centering margins in view pixels, set in onLayout.
     */
    private float offsetX;
    private float offsetY;

    private boolean paused;
    /**
     * Whether the redraw loop may continue; written by onLayout and by the visibility and
     * screen-state callbacks.
     */
    private boolean visible;

    // constructors
    // ------------------------------------------------------------------------
    public AnimatedGifView(Context context) {
        this(context, null);
    }

    public AnimatedGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs, defStyle);
    }

	@SuppressLint("NewApi")
	private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Forces a software layer on API levels above Honeycomb, so the Movie is drawn without
        // hardware acceleration.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray mArray = context.obtainStyledAttributes(attrs, R.styleable.AnimatedGifView, defStyle, 0);
        // -1 marks the gif source attribute as absent; only a real resource id is decoded.
        int movieResourceId = mArray.getResourceId(R.styleable.AnimatedGifView_rt_gifSource, -1);
        mArray.recycle();
        if (movieResourceId != -1) {
            setMovieGifResource(movieResourceId);
        }
    }

    // Getter / Setters
    // -----------------------------------------------------------------------------------------

    public boolean getIsPaused() {
        return paused;
    }

    /**
     * Resuming backdates startTime by the saved elapsedTime: paused at 700 ms and resumed at
     * uptime 10000 gives startTime 9300, so the next draw shows frame 700 again. Pausing only
     * stops the redraw loop in onDraw.
     */
    public void setIsPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            startTime = SystemClock.uptimeMillis() - elapsedTime;
        }
        invalidate();
    }

    /**
     * Requests a layout because the measured size depends on the movie's dimensions. If decoding
     * yields null, onMeasure falls back to the minimum size and onDraw draws nothing.
     */
    public void setMovieGifResource(int resourceId) {
        movie = Movie.decodeStream(getResources().openRawResource(resourceId));
        requestLayout();
        invalidate();
    }

    // View
    // ------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // While playing, each draw advances the clock and posts the next draw, which forms the
            // animation loop; while paused, the frame at the frozen elapsedTime is drawn once.
            if (!paused) {
                updateElapsedTime();
                drawFrame(canvas);
                invalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie localMovie = movie;
        if (localMovie != null) {
            int movieWidth = localMovie.width();
            int movieHeight = localMovie.height();
            float scaleH = 1f;
            float scaleW = 1f;

            // Each constrained axis gives the ratio of movie size to available size. An
            // UNSPECIFIED axis keeps ratio 1, so with both axes unspecified the movie keeps its
            // own size.
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

            if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                scaleW = (float) movieWidth / (float) maximumWidth;
            }

            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

            if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                scaleH = (float) movieHeight / (float) maximumHeight;
            }

            // The larger ratio wins so the movie fits both axes. Example: a 200x100 movie with a
            // 400x400 limit gives scaleW 0.5 and scaleH 0.25; the max is 0.5, so scale is 2 and
            // the measured size is 400x200.
            float scale = Math.max(scaleW, scaleH);

            scale = 1f / scale;
            this.scale = scale;
            this.scaledWidth = (int) (movieWidth * scale);
            this.scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Splits any extra space evenly: width 500 with scaledWidth 400 gives offsetX 50.
        offsetX = (getWidth() - scaledWidth) / (float) 2;
        offsetY = (getHeight() - scaledHeight) / (float) 2;

        // Each layout refreshes the flag from the view's own visibility, overriding what the
        // screen-state callback last set.
        visible = getVisibility() == VISIBLE;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off stops the redraw loop; screen on restarts it through invalidateIfVisible.
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // changedView may be this view or an ancestor; the flag follows whichever change arrived
        // last.
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    // Utility Section
    // --------------------------------------------------------------------------------------------

    private void updateElapsedTime() {
        long now = SystemClock.uptimeMillis();
        // The first draw starts the clock at now.
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // A zero duration is replaced by 1000 ms so the modulo below never divides by zero.
        if (duration == 0) {
            duration = 1000;
        }
        // Example: startTime 5000, now 12300 and duration 3000 give 7300 % 3000 = 1300 ms into the
        // third loop.
        elapsedTime = (int) ((now - startTime) % duration);
    }

    @SuppressLint("NewApi")
	private void invalidateIfVisible() {
        if (visible) {
            // On Jelly Bean and later, the next draw is timed to the display frame. Nothing is
            // scheduled while not visible, so the loop waits until a callback sets visible and
            // calls this again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    @SuppressLint("WrongCall")
	private void drawFrame(Canvas canvas) {
        // The canvas is scaled, so the view-pixel offsets are divided by scale to land on screen
        // at offsetX, offsetY: offsetX 50 at scale 2 draws at movie x 25. save and restore keep
        // the scale from reaching later drawing.
        movie.setTime(elapsedTime);
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawColor(Color.TRANSPARENT);
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }
}
