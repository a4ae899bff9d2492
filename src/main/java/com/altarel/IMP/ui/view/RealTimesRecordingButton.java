/*
 * Draws a round record button whose front circle grows and shrinks with audio amplitude. When idle
 * it shows a back circle with the front circle at the paused radius. startRecording and showIdle
 * run 150 ms animations of the front radius between the paused and recording sizes, optionally
 * fading a pause icon. While recording, setMaxAmplitude maps each sample onto a radius between min
 * and max. Colors, radii, icon and center are static, so every instance shares the first
 * instance's attributes and the latest layout's center.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import bd.com.robi.mydrive.R;

public class RealTimesRecordingButton extends View {
    // shared attributes
    // ------------------------------------------------------------------------

    private static Paint backCirclePaint;
    private static Paint frontCirclePaint;
    private static float backCircleRadius;

    /**
     * The paused radius is drawn when idle and is where both transition animations start or end;
     * min and max bound the amplitude-driven radius.
     */
    private static float frontCirclePausedRadius;
    private static float frontCircleMinRadius;
    private static float frontCircleMaxRadius;

    /**
     * Optional; without it pauseDrawableBounds stays null and both fade animators are skipped.
     */
    private static Drawable pauseDrawable;
    private static Rect pauseDrawableBounds;
    private static float pauseIconWidth;
    private static float pauseIconHeight;

    /**
     * Button center in view pixels, written in onLayout.
     */
    private static float centerX;
    private static float centerY;

    // private attributes
    // ------------------------------------------------------------------------

    private boolean idle = true; // Set to true to draw in idle state
    private boolean receivingAmplitudeUpdates = false; // Set to true to draw in recording state
    /**
     * True only while the matching animator runs; setMaxAmplitude drops samples then so the
     * animation is not overwritten.
     */
    private boolean transitioningToPaused = false;
    private boolean transitioningToRecording = false;

    /**
     * Driven through setFrontCircleCurrentRadius by ObjectAnimator using this property name.
     */
    private float frontCircleCurrentRadius = 0; // animatable
    private int pauseDrawableAlpha = 0; // animatable

    // constructor
    // ------------------------------------------------------------------------
    public RealTimesRecordingButton(Context context) {
        this(context, null);
    }

    public RealTimesRecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Load the attributes once; they are shared by all instances.
        if (backCirclePaint == null) {
            Resources res = getResources();

            // Defaults are opaque white for the back circle and opaque red for the front one;
            // missing dimensions default to 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RealTimesRecordingButton);
            int backCircleColor = a.getColor(R.styleable.RealTimesRecordingButton_backCircleColor, 0xFFFFFFFF);
            int frontCircleColor = a.getColor(R.styleable.RealTimesRecordingButton_frontCircleColor, 0xFFFF0000);

            backCircleRadius = a.getDimension(R.styleable.RealTimesRecordingButton_backCircleRadius, 0);
            frontCirclePausedRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCirclePausedRadius, 0);
            frontCircleMinRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCircleMinRadius, 0);
            frontCircleMaxRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCircleMaxRadius, 0);

            pauseDrawable = a.getDrawable(R.styleable.RealTimesRecordingButton_pauseIcon);
            pauseIconWidth = a.getDimension(R.styleable.RealTimesRecordingButton_pauseIconWidth, 0);
            pauseIconHeight = a.getDimension(R.styleable.RealTimesRecordingButton_pauseIconHeight, 0);
            a.recycle();

            backCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backCirclePaint.setColor(backCircleColor);
            backCirclePaint.setStyle(Paint.Style.FILL);

            frontCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            frontCirclePaint.setColor(frontCircleColor);
            frontCirclePaint.setStyle(Paint.Style.FILL);

            // Bounds exist only when there is an icon; onLayout and both draw methods check
            // pauseDrawable before using them.
            if (pauseDrawable != null) {
                pauseDrawableBounds = new Rect();
            }
        }
    }


    // View
    // ------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // The three recording branches draw the same way and differ only in what drives
        // frontCircleCurrentRadius: an animator during transitions, amplitude samples otherwise.
        // With all four flags false nothing is drawn, for example after the start animation ends
        // but before setIsReceivingAmplitudeUpdates(true).
        super.onDraw(canvas);
        if (transitioningToRecording) {
            drawRecording(canvas, frontCircleCurrentRadius);
        } else if (transitioningToPaused) {
            drawRecording(canvas, frontCircleCurrentRadius);
        } else if (receivingAmplitudeUpdates) {
            drawRecording(canvas, frontCircleCurrentRadius);
        } else if (idle) {
            drawIdle(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int w = widthSize;
        int h = heightSize;

        // Without EXACTLY, the size is padding plus the spec size.
        if (widthMode != MeasureSpec.EXACTLY) {
            int desired = 0;
            desired += getPaddingLeft();
            desired += getPaddingRight();
            // Example: AT_MOST 300 with 10 px padding on each side measures 320. UNSPECIFIED
            // measures the larger of the padding and the suggested minimum.
            if (widthMode == MeasureSpec.AT_MOST) {
                w = desired + MeasureSpec.getSize(widthMeasureSpec);
            } else {
                w = Math.max(desired, getSuggestedMinimumWidth());
            }
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int desired = 0;
            desired += getPaddingTop();
            desired += getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                h = desired + MeasureSpec.getSize(heightMeasureSpec);
            } else {
                h = Math.max(desired, getSuggestedMinimumHeight());
            }
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Center of the button
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;

        // The icon box is centered on the button: a 24x24 icon at center (50,50) gets bounds
        // (38,38)-(62,62).
        if (pauseDrawable != null) {
            float x0 = centerX - (pauseIconWidth / (float)2);
            float y0 = centerY - (pauseIconHeight / (float)2);
            float x1 = centerX + (pauseIconWidth / (float)2);
            float y1 = centerY + (pauseIconHeight / (float)2);
            pauseDrawableBounds.set((int) x0, (int) y0, (int) x1, (int) y1);
        }
    }


    // This is called to animate back to the initial state when amplitude updates stop.
    // Do this to transition back to idle state.
    public void showIdle() {
        // Acts only when not idle. Clearing receivingAmplitudeUpdates makes setMaxAmplitude drop
        // further samples while the radius animates back.
        if (!idle) {
            idle = true;
            receivingAmplitudeUpdates = false;
            animateToPaused();
        }
    }

    // Do this just before amplitude updates are started.
    public void startRecording() {
        // Ignored unless idle, so repeated calls do not restart the animation; setMaxAmplitude
        // also needs setIsReceivingAmplitudeUpdates(true).
        if (idle) {
            idle = false;
            animateToRecording();
        }
    }


    // Animation Section
    // ------------------------------------------------------------------------

    public void setIsReceivingAmplitudeUpdates(boolean receivingAmplitudeUpdates) {
        // Does not redraw by itself; the next sample or animation frame invalidates.
        this.receivingAmplitudeUpdates = receivingAmplitudeUpdates;
    }

    @SuppressWarnings("unused")
    public void setFrontCircleCurrentRadius(float frontCircleCurrentRadius) {
        this.frontCircleCurrentRadius = frontCircleCurrentRadius;
        invalidate();
	}

    /**
     * Shrinks from the paused radius to the min radius. onAnimationEnd pins the final value, while
     * cancel leaves the radius where it stopped. The duration comes from the AnimatorSet that
     * plays it.
     */
    public ObjectAnimator getTransitionToRecordingMode() {
        // Transition from pause graphic to shrinking front ring
        ObjectAnimator transitionToRing = ObjectAnimator.ofFloat(this, "frontCircleCurrentRadius", frontCirclePausedRadius, frontCircleMinRadius);
        transitionToRing.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                transitioningToRecording = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                transitioningToRecording = false;
                frontCircleCurrentRadius = frontCircleMinRadius;
                invalidate();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                transitioningToRecording = false;
                invalidate();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing
            }
        });
        return transitionToRing;
    }

    public void animateToRecording() {
        ObjectAnimator transitionToRing = getTransitionToRecordingMode();
        ObjectAnimator fadeInPauseDrawable = getFadeInPauseDrawable();

        AnimatorSet animatorSet = new AnimatorSet();
        // Duration set on the set applies to each child, so the radius animation and the fade both
        // run 150 ms together.
        animatorSet.setDuration(150L);
        if (fadeInPauseDrawable != null) {
            animatorSet.play(transitionToRing).with(fadeInPauseDrawable);
        } else {
            animatorSet.play(transitionToRing);
        }
        animatorSet.start();
    }

    public void animateToPaused() {
        ObjectAnimator transitionToPaused = getTransitionToPausedState();
        ObjectAnimator fadeOutPauseDrawable = getFadeOutPauseDrawable();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150L);
        if (fadeOutPauseDrawable != null) {
            animatorSet.play(transitionToPaused).with(fadeOutPauseDrawable);
        } else {
            animatorSet.play(transitionToPaused);
        }
        animatorSet.start();
    }

    private ObjectAnimator getTransitionToPausedState() {
        // Transition from ring to pause button
        ObjectAnimator transitionToPause = ObjectAnimator.ofFloat(this, "frontCircleCurrentRadius", frontCircleCurrentRadius, frontCirclePausedRadius);
        transitionToPause.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                transitioningToPaused = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                transitioningToPaused = false;
                frontCircleCurrentRadius = frontCirclePausedRadius;
                invalidate();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                transitioningToPaused = false;
                invalidate();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing
            }
        });
        return transitionToPause;
    }

    @SuppressWarnings("unused")
    public void setPauseDrawableCurrentAlpha(int pauseDrawableAlpha) {
        this.pauseDrawableAlpha = pauseDrawableAlpha;
        invalidate();
    }

    /**
     * Fades alpha in from 0 to 255 when recording starts, and the fade-out reverses it. Without an
     * icon it returns null, so the callers play the radius animation alone.
     */
    private ObjectAnimator getFadeInPauseDrawable() {
        if (pauseDrawable == null) {
            return null;
        }
        return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", 0, 255);
    }

    private ObjectAnimator getFadeOutPauseDrawable() {
        if (pauseDrawable == null) {
            return null;
        }
        return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", 255, 0);
    }


    // Utility Section
    // --------------------------------------------------------------------------------------------

    private void drawIdle(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(centerX, centerY, backCircleRadius, backCirclePaint);
        canvas.drawCircle(centerX, centerY, frontCirclePausedRadius, frontCirclePaint);

        // After the fade-out ends at alpha 0, the icon is skipped here.
        if (pauseDrawable != null && pauseDrawableAlpha > 0) {
            pauseDrawable.setAlpha(pauseDrawableAlpha);
            pauseDrawable.setBounds(pauseDrawableBounds);
            pauseDrawable.draw(canvas);
        }
    }

    private void drawRecording(Canvas canvas, float radius) {
        canvas.drawColor(Color.TRANSPARENT);
        // Recording states paint only the front circle; the back circle appears only when idle.
        canvas.drawCircle(centerX, centerY, radius, frontCirclePaint);

        if (pauseDrawable != null && pauseDrawableAlpha > 0) {
            pauseDrawable.setAlpha(pauseDrawableAlpha);
            pauseDrawable.setBounds(pauseDrawableBounds);
            pauseDrawable.draw(canvas);
        }
    }

    // Call this in when post an amplitude changed message.
    public void setMaxAmplitude(int amplitude) {
        // Samples count only while recording is active and no transition runs.
        if (!idle && receivingAmplitudeUpdates && !transitioningToPaused && !transitioningToRecording) {
            frontCircleCurrentRadius = amplitudeToRadius(amplitude);
            invalidate();
        }
    }

    private float amplitudeToRadius(int amplitude) {
        // Amplitude is mapped against a maximum of 32768.
        final float maxAmplitudeValue = 32768;

        // Non-positive amplitudes map to the min radius. Example: min 40, max 80 and amplitude
        // 16384 give 40 + 16384*40/32768 = 60. Values above 32768 are not clamped and exceed the
        // max radius.
        if (amplitude <= 0) {
            return frontCircleMinRadius;
        } else {
            // Linear mapping
            return frontCircleMinRadius + amplitude * (frontCircleMaxRadius - frontCircleMinRadius) / maxAmplitudeValue;
        }
    }
}
