/*
 * A ViewGroup that lets the user pick a color from a hue/saturation palette bitmap and a
 * brightness seek bar placed above it. init builds the seek bar child and the pointer paint, and
 * onMeasure and onLayout size the view and put the bar at the top. dispatchDraw rebuilds the
 * bitmap through validateGeometryData whenever mIsGeometryValid is false, then draws it with a
 * ring at the selected hue and saturation. Touches copy the touched bitmap pixel into mColor and
 * seek bar drags set mBrightness. Both report the combined color, with alpha, to the
 * OnColorPickListener.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

public class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private static final int BRIGHTNESS_SEEK_BAR_RANGE = 100;
    private static final float CORNER_RADIUS = 7f;
    private static final float MAX_BRIGHTNESS = 1.0f;
    private static final int MAX_COLOR_VALUE = 0xFF;
    /**
     * Floor of the brightness range used by the seek bar mapping in onProgressChanged and by the
     * clamp in setSelectedColor.
     */
    private static final float MIN_BRIGHTNESS = 0.05f;
    /** The 32bit ARGB representation of the color selected by the user. */
    private int mColor;
    /** The alpha level for the chosen color. */
    private int mColorAlphaLevel;
    /**
     * Bounds of the pointer ring, reused on each draw so dispatchDraw allocates no RectF.
     */
    private final RectF mColorPointerCoords = new RectF();
    /** The holizontal padding for the color picker panel. */
    private int mColorPickerHorizontalPadding;
    /** Area of mPickerBitmap, in bitmap coordinates, in which touches pick a color. */
    private RectF mColorPickerTouchableRect;
    private Paint mColorPointerPaint;
    /** The radius, in pixels, of the color picker pointer for the selected color. */
    private int mColorPointerRadius;
    /** The stroke width, in pixels, of the color picker pointer for the selected color. */
    private int mColorPointerStrokeWidth;
    /** The stroke color of the color picker pointer for the selected color. */
    private int mColorPointerStrokeColor;
    /** Bitmap used to draw the palette colors. */
    private Bitmap mPickerBitmap;
    /**
     * Center of the palette in view coordinates; dispatchDraw offsets the pointer ring from this
     * point.
     */
    private int mPickerBitmapCenterX;
    private int mPickerBitmapCenterY;
    /**
     * Top-left corner of the palette bitmap in view coordinates: below the seek bar and inset by
     * the horizontal padding.
     */
    private int mPickerBitmapLeft;
    private int mPickerBitmapTop;
    /**
     * When non-zero, validateGeometryData enlarges the palette to at least these sizes; onMeasure
     * also adds them to the desired view size.
     */
    private int mPickerViewMinimumHeight;
    private int mPickerViewMinimumWidth;
    /**
     * Palette bounds in view coordinates, used both to shift touches into bitmap coordinates and
     * to hide the pointer when it falls outside the palette.
     */
    private RectF mBitmapViewRect;
    /**
     * Half the palette diagonal: the radial white fade ends here, and dispatchDraw scales
     * saturation by it, so saturation 1 lies at the distance of a corner.
     */
    private float mRadius;
    /**
     * Scratch HSV buffer for dispatchDraw, so no array is allocated per frame.
     */
    private final float mTempColorHSV[] = new float[3];
    /** The brightness currently chosen (the value component in HSV). */
    private float mBrightness;
    /** The seek bar used to track the selected brightness. */
    private SeekBar mBrightnessSeekBar;
    /**
     * Applied to the seek bar in init; the top and bottom values add to the bar's measured height,
     * which pushes the palette further down.
     */
    private int mSeekBarBottomPadding;
    private int mSeekBarHorizontalPadding;
    private int mSeekBarTopPadding;
    /**
     * False until validateGeometryData has built the bitmap for the current size; cleared by
     * invalidateGeometry and on detach so the next dispatchDraw rebuilds it.
     */
    private boolean mIsGeometryValid;
    private OnColorPickListener mListener;

    public ColorPickerView(Context paramContext) {
        this(paramContext, null, 0);
    }

    public ColorPickerView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public ColorPickerView(Context paramContext, AttributeSet paramAttributeSet, int defStyleAttr) {
        super(paramContext, paramAttributeSet, defStyleAttr);
        init(paramContext, paramAttributeSet);
    }

    /**
     * Keeps the hue and saturation of mColor but swaps in the seek bar brightness and
     * mColorAlphaLevel; e.g. pure red with brightness 0.525 and alpha 255 gives an opaque red at
     * about half value.
     */
    private int getColorWithAlphaLevel() {
        float[] array = new float[3];
        Color.colorToHSV(this.mColor, array);
        array[2] = this.mBrightness;
        return Color.HSVToColor(this.mColorAlphaLevel, array);
    }

    /**
     * Sets defaults, overrides them from XML attributes, then builds the pointer paint and the
     * brightness seek bar child. The seek bar must exist before onMeasure, onLayout and
     * validateGeometryData run, since all of them read its size.
     */
    private void init(Context context, AttributeSet set) {
        setWillNotDraw(false);
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.seek_thumb);
        // Half the thumb width is the default horizontal padding for both the bar and the palette,
        // so the palette lines up with the track ends and the thumb, centered on them, stays
        // inside the view.
        int halfThumbSize = thumb.getIntrinsicWidth() / 2;
        mColorPointerStrokeWidth = 5;
        mColorPointerStrokeColor = Color.BLACK;
        mColorPointerRadius = 35;
        mColorAlphaLevel = 255;
        mPickerViewMinimumHeight = 0;
        mPickerViewMinimumWidth = 0;
        mSeekBarTopPadding = 15;
        mSeekBarBottomPadding = 15;
        mColorPickerHorizontalPadding = halfThumbSize;
        mSeekBarHorizontalPadding = halfThumbSize;

        // Each attribute falls back to the default assigned above when it is absent.
        if (set != null) {
            TypedArray typedArray = context.obtainStyledAttributes(set,
                                                                   R.styleable.ColorPickerView);
            try {
                mColorPointerStrokeWidth = (int) typedArray.getDimension(R.styleable.ColorPickerView_colorPointerStrokeWidth,
                                                                            mColorPointerStrokeWidth);
                mColorPointerStrokeColor = typedArray.getColor(R.styleable.ColorPickerView_colorPointerStrokeColor,
                                                                 mColorPointerStrokeColor);
                mColorPointerRadius = (int) typedArray.getDimension(R.styleable.ColorPickerView_colorPointerRadius,
                                                                    mColorPointerRadius);
                mColorAlphaLevel = typedArray.getInteger(R.styleable.ColorPickerView_colorAlphaLevel,
                                                          mColorAlphaLevel);
                // Clamps alpha to 0..255 so Color.HSVToColor gets a valid alpha byte.
                mColorAlphaLevel = Math.min(Math.max(0, mColorAlphaLevel), 255);
                mPickerViewMinimumHeight = (int) typedArray.getDimension(R.styleable.ColorPickerView_pickerViewMinimumHeight,
                                                                            mPickerViewMinimumHeight);
                mPickerViewMinimumWidth = (int) typedArray.getDimension(R.styleable.ColorPickerView_pickerViewMinimumHeight,
                                                                         mPickerViewMinimumWidth);
                mColorPickerHorizontalPadding = (int) typedArray.getDimension(R.styleable.ColorPickerView_pickerViewHorizontalPadding,
                                                                                 mColorPickerHorizontalPadding);
                mSeekBarTopPadding = (int) typedArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarTopPadding,
                                                                     mSeekBarTopPadding);
                mSeekBarBottomPadding = (int) typedArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarBottomPadding,
                                                                        mSeekBarBottomPadding);
                mSeekBarHorizontalPadding = (int) typedArray.getDimension(R.styleable.ColorPickerView_brightnessSeekBarHorizontalPadding,
                                                                            mSeekBarHorizontalPadding);
            } catch (Exception exception) {
            } finally {
                // recycle runs in finally so the TypedArray is returned even if a read throws.
                typedArray.recycle();
            }
        }
        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setStrokeWidth((float) mColorPointerStrokeWidth);
        mColorPointerPaint.setColor(mColorPointerStrokeColor);
        mColorPickerTouchableRect = new RectF();
        mBitmapViewRect = new RectF();
        mBrightnessSeekBar = new SeekBar(context);
        // setSplitTrack exists from API 21; false keeps the track drawn continuously under the
        // thumb.
        if (Build.VERSION.SDK_INT >= 21) {
            mBrightnessSeekBar.setSplitTrack(false);
        }
        mBrightnessSeekBar.setPadding(mSeekBarHorizontalPadding,
                                       mSeekBarTopPadding,
                                       mSeekBarHorizontalPadding,
                                       mSeekBarBottomPadding);
        mBrightnessSeekBar.setThumb(thumb);
        // The 0..100 range matches the factor of 100 used by onProgressChanged and
        // updateBrightnessSeekBarProgress.
        mBrightnessSeekBar.setMax(100);
        mBrightnessSeekBar.setProgress(100);
        // Width matches the parent (-1) and height wraps the content (-2).
        mBrightnessSeekBar.setLayoutParams(new LayoutParams(-1, -2));
        mBrightnessSeekBar.setOnSeekBarChangeListener(this);
        ClipDrawable clipDrawable = new ClipDrawable(new ColorDrawable(ResourcesCompat.getColor(getResources(),
                                                                          R.color.transparent,
                                                                          context.getTheme())),
                                                     3,
                                                     1);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                                 new int[]{Color.WHITE,
                                                                           Color.BLACK});
        gradientDrawable.setCornerRadius(10f);
        InsetDrawable insetDrawable = new InsetDrawable(gradientDrawable, 0, 13, 0, 13);
        // The track is the white-to-black gradient, inset 13 px top and bottom so it is thinner
        // than the bar, with a transparent clip layer over it; white on the left matches progress
        // 0, which means full brightness.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{insetDrawable, clipDrawable});
        mBrightnessSeekBar.setProgressDrawable(layerDrawable);
        addView(mBrightnessSeekBar);
    }

    /**
     * Marks the bitmap stale and requests a redraw; the rebuild itself happens in dispatchDraw
     * once the view has a size.
     */
    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    private void reportColorChanged() {
        if (mListener != null) {
            mListener.onColorPick(getColorWithAlphaLevel());
        }
    }

    /**
     * Tints the bar with the picked color: MULTIPLY turns the white-to-black track into
     * color-to-black, and SRC_IN paints the thumb's opaque area solid in that color. Callers pass
     * a full-brightness color, so the light end of the track shows the hue itself.
     */
    private void updateBrightnessSeekBarColor(int paramInt) {
        if (Build.VERSION.SDK_INT >= 16) {
            Drawable localDrawable = this.mBrightnessSeekBar.getBackground();
            if (localDrawable != null) {
                localDrawable.setColorFilter(paramInt, PorterDuff.Mode.MULTIPLY);
            }
            localDrawable = this.mBrightnessSeekBar.getProgressDrawable();
            if (localDrawable != null) {
                localDrawable.setColorFilter(paramInt, PorterDuff.Mode.MULTIPLY);
            }
            localDrawable = this.mBrightnessSeekBar.getThumb();
            if (localDrawable != null) {
                localDrawable.setColorFilter(paramInt, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Converts a 0..1 fraction to seek bar progress, truncating; e.g. 0.5 gives 50.
     */
    private void updateBrightnessSeekBarProgress(float paramFloat) {
        if (this.mBrightnessSeekBar != null) {
            this.mBrightnessSeekBar.setProgress((int) (paramFloat * 100.0F));
        }
    }

    /**
     * Derives the palette size from the view size minus padding, the seek bar height and twice the
     * horizontal padding, then renders the palette bitmap once. E.g. a 500x600 view with no
     * padding, a 60 px bar and 20 px horizontal padding gives a 460x540 bitmap centered at (250,
     * 330) in the view, with mRadius about 354.7. If either size is 0 or less, nothing is built
     * and mIsGeometryValid stays false.
     */
    private void validateGeometryData(int paramInt1, int paramInt2) {
        int localPaddingTop = getPaddingTop();
        int localPaddingBottom = getPaddingBottom();
        int localPaddingLeft = getPaddingLeft();
        int localPaddingRight = getPaddingRight();
        int localHeight = mBrightnessSeekBar.getHeight();
        paramInt2 = paramInt2 - localPaddingBottom - localPaddingTop - localHeight;
        paramInt1 = paramInt1 - localPaddingLeft - localPaddingRight - mColorPickerHorizontalPadding * 2;
        if ((paramInt1 > 0) && (paramInt2 > 0)) {
            if (mPickerViewMinimumWidth != 0) {
                paramInt1 = Math.max(mPickerViewMinimumWidth, paramInt1);
            }
            int j = paramInt2;
            if (mPickerViewMinimumHeight != 0) {
                j = Math.max(mPickerViewMinimumHeight, paramInt2);
            }
            int paddingX = paramInt1 / 2;
            int paddingY = j / 2;
            mRadius = ((float) (Math.sqrt(paramInt1 * paramInt1 + j * j) / 2.0D));
            // 13 hue stops spaced 30 degrees apart, starting at 180; the last stop equals the
            // first, so the sweep closes without a seam at angle 0.
            int[] colors = new int[13];
            float[] arrayOfFloat = new float[3];
            arrayOfFloat[1] = 1.0F;
            arrayOfFloat[2] = 1.0F;
            int index = 0;
            while (index < 13) {
                arrayOfFloat[0] = ((index * 30 + 180) % 360);
                colors[index] = Color.HSVToColor(arrayOfFloat);
                index++;
            }
            colors[12] = colors[0];
            Shader localShader1 = new SweepGradient(paddingX, paddingY, colors, null);
            // Opaque white (-1) at the center fades to transparent white at mRadius and is drawn
            // over the sweep. Saturation therefore rises from 0 at the center to 1 at the radius,
            // while the value stays 1.
            Shader localShader2 = new RadialGradient(paddingX,
                                                      paddingY,
                                                      mRadius,
                                                      -1,
                                                      16777215,
                                                      Shader.TileMode.CLAMP);
            Shader localShader3 = new ComposeShader(localShader1,
                                                     localShader2,
                                                     PorterDuff.Mode.SRC_OVER);
            Paint localPaint = new Paint();
            localPaint.setAntiAlias(true);
            localPaint.setDither(true);
            localPaint.setShader(localShader3);
            // These coordinates are in the view, while the bitmap itself is drawn from (0, 0).
            mPickerBitmapTop = (localPaddingTop + localHeight);
            mPickerBitmapLeft = (localPaddingLeft + mColorPickerHorizontalPadding);
            mPickerBitmapCenterX = (paddingX + mPickerBitmapLeft);
            mPickerBitmapCenterY = (paddingY + mPickerBitmapTop);
            mBitmapViewRect.set(mPickerBitmapLeft,
                                  mPickerBitmapTop,
                                  mPickerBitmapLeft + paramInt1,
                                  mPickerBitmapTop + j);
            // Inset of the touch area on each side: half the pointer radius plus 5 px, e.g. 22 px
            // for the default radius 35, in bitmap coordinates.
            paddingX = mColorPointerRadius / 2 + 5;
            mColorPickerTouchableRect.set(paddingX,
                                            paddingX,
                                            paramInt1 - paddingX,
                                            paramInt2 - paddingX);
            // Recycles the previous bitmap before replacing it, so its pixel memory is freed at
            // once.
            if ((mPickerBitmap != null) && (!mPickerBitmap.isRecycled())) {
                mPickerBitmap.recycle();
            }
            // ARGB_8888 keeps the palette at full color depth for getPixel in onTouchEvent.
            mPickerBitmap = Bitmap.createBitmap(paramInt1, j, Bitmap.Config.ARGB_8888);
            RectF localRectF = new RectF();
            localRectF.set(0.0F, 0.0F, paramInt1, paramInt2);
            new Canvas(mPickerBitmap).drawRoundRect(localRectF,
                                                      7.0F,
                                                      7.0F,
                                                      localPaint);
            mIsGeometryValid = true;
        }
    }

    /**
     * Draws the seek bar child first via super, then the palette and pointer over it. The bitmap
     * is rebuilt here rather than in onLayout because validateGeometryData needs the seek bar's
     * laid-out height.
     */
    @Override
    protected void dispatchDraw(Canvas paramCanvas) {
        super.dispatchDraw(paramCanvas);
        int i = getWidth();
        int j = getHeight();
        if ((i != 0) && (j != 0)) {
            if (!mIsGeometryValid) {
                validateGeometryData(i, j);
            }
            i = mPickerBitmapTop;
            j = mPickerBitmapLeft;
            if ((mPickerBitmap != null) && (!mPickerBitmap.isRecycled())) {
                paramCanvas.drawBitmap(mPickerBitmap, j, i, null);
                Color.colorToHSV(mColor, mTempColorHSV);
                // Inverts the palette geometry: the angle comes from the hue and the distance is
                // saturation times mRadius. The negated cosine and sine put hue 180, the sweep's
                // stop at angle 0, to the right of the center; e.g. hue 180 with saturation 1
                // gives (centerX + mRadius, centerY).
                double d = (float) Math.toRadians(mTempColorHSV[0]);
                i = (int) (-Math.cos(d) * mTempColorHSV[1] * mRadius) + mPickerBitmapCenterX;
                j = (int) (-Math.sin(d) * mTempColorHSV[1] * mRadius) + mPickerBitmapCenterY;
                // The ring is skipped when the point lies outside the palette, which happens for
                // high saturations near the sides, since mRadius reaches the corners.
                if (mBitmapViewRect.contains(i, j)) {
                    // Centers a ring mColorPointerRadius wide on the point.
                    int k = mColorPointerRadius / 2;
                    mColorPointerCoords.set(i - k,
                                              j - k,
                                              i - k + mColorPointerRadius,
                                              j - k + mColorPointerRadius);
                    paramCanvas.drawOval(mColorPointerCoords, mColorPointerPaint);
                }
            }
        }
    }

    public int getColorAlphaLevel() {
        return mColorAlphaLevel;
    }

    public OnColorPickListener getOnColorPickListener() {
        return mListener;
    }

    public int getSelectedColor() {
        return mColor;
    }

    /**
     * Frees the bitmap memory when the view leaves the window; clearing the flag makes
     * dispatchDraw rebuild the bitmap if the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if ((mPickerBitmap != null) && (!mPickerBitmap.isRecycled())) {
            mPickerBitmap.recycle();
        }
        mIsGeometryValid = false;
        super.onDetachedFromWindow();
    }

    /**
     * Places the seek bar at its measured size at the top padding, centered horizontally between
     * the side paddings; the palette below it is drawn, not laid out. Geometry is invalidated only
     * when the bounds changed.
     */
    @Override
    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        int i = getPaddingLeft();
        int j = paramInt3 - paramInt1 - getPaddingRight();
        paramInt1 = getPaddingTop();
        paramInt2 = mBrightnessSeekBar.getMeasuredWidth();
        paramInt3 = mBrightnessSeekBar.getMeasuredHeight();
        int left = i + (j - i - paramInt2) / 2;
        mBrightnessSeekBar.layout(left, paramInt1, paramInt2 + left, paramInt3 + paramInt1);
        if (paramBoolean) {
            invalidateGeometry();
        }
    }

    /**
     * Sizes the view from the seek bar and the minimum palette size unless a dimension is EXACTLY
     * (1073741824). Under AT_MOST (-2147483648) the desired size is capped by the offered size;
     * otherwise it is used as is.
     */
    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        int i = View.MeasureSpec.getMode(paramInt1);
        int j = View.MeasureSpec.getMode(paramInt2);
        int k = View.MeasureSpec.getSize(paramInt1);
        int m = View.MeasureSpec.getSize(paramInt2);

        measureChild(mBrightnessSeekBar, paramInt1, paramInt2);
        if (i != 1073741824) {
            int max = Math.max(getPaddingLeft() + 0 + Math.max(mBrightnessSeekBar.getMeasuredWidth(),
                                       mPickerViewMinimumWidth) + getPaddingRight(), getSuggestedMinimumWidth());
            if (i == -2147483648) {
                k = Math.min(max, k);
            } else {
                k = max;
            }
        }
        if (j != 1073741824) {
            int max = Math.max(getPaddingTop() + 0 + mBrightnessSeekBar.getMeasuredHeight() + mPickerViewMinimumHeight + getPaddingBottom(), getSuggestedMinimumHeight());
            if (j == -2147483648) {
                m = Math.min(max, m);
            } else {
                m = max;
            }
        }
        // The seek bar's measured state flags are passed along, shifted by 16 for the height as
        // resolveSizeAndState expects.
        int n = ViewGroup.combineMeasuredStates(0, mBrightnessSeekBar.getMeasuredState());
        setMeasuredDimension(ViewGroup.resolveSizeAndState(k, paramInt1, n), ViewGroup.resolveSizeAndState(m, paramInt2, n << 16));
    }

    @Override
    public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
        // Only user drags change brightness, so setProgress from setSelectedColor causes no
        // report. E.g. progress 50 gives 0.5 * 0.95 + 0.05 = 0.525.
        if (paramBoolean) {
            // Progress 0..100 maps to brightness 1.0..MIN_BRIGHTNESS.
            float f = MIN_BRIGHTNESS;
            f = (1.0F - paramInt / 100.0F) * 0.95F + f;
            this.mBrightness = f;
            reportColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar paramSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar paramSeekBar) {
    }

    /**
     * Picks on down (0) and move (2). The touch is shifted into bitmap coordinates and ignored
     * outside the inset touch area; otherwise the bitmap pixel, always at full brightness, becomes
     * mColor. Returning true for every event keeps the gesture's later moves coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int i = event.getAction();
        if ((i == 0) || (i == 2)) {
            i = (int) event.getX();
            int j = (int) event.getY();
            i = (int) (i - mBitmapViewRect.left);
            j = (int) (j - mBitmapViewRect.top);
            if ((this.mPickerBitmap != null) && (!this.mPickerBitmap.isRecycled())) {
                RectF localRectF = this.mColorPickerTouchableRect;
                if (!localRectF.contains(i, j)) {
                    return true;
                }
                i = this.mPickerBitmap.getPixel(i, j);
                updateBrightnessSeekBarColor(i);
                this.mColor = i;
                invalidate();
                reportColorChanged();
            }
        }
        return true;
    }

    /**
     * Stores the alpha for later reports and forces a palette rebuild; the listener is not called.
     */
    public void setColorAlphaLevel(int paramInt) {
        this.mColorAlphaLevel = paramInt;
        invalidateGeometry();
    }

    /**
     * Sets a listener that gets notified with the selected color.
     *
     * @param onColorPickListener The listener to attach.
     */
    public void setOnColorPickListener(OnColorPickListener onColorPickListener) {
        mListener = onColorPickListener;
    }

    /**
     * mColor keeps the color as given, brightness is clamped to 0.05..1, and the bar is tinted
     * with the full-brightness version. The progress inverts onProgressChanged: e.g. brightness
     * 0.525 gives 1 - 0.475 / 0.95 = 0.5, so progress 50. The listener is not called.
     */
    public void setSelectedColor(int paramInt) {
        this.mColor = paramInt;
        float[] hsv = new float[3];
        Color.colorToHSV(paramInt, hsv);
        this.mBrightness = Math.min(Math.max(hsv[2],
                                                                                MIN_BRIGHTNESS),
                                                                   MAX_BRIGHTNESS);
        hsv[2] = MAX_BRIGHTNESS;
        updateBrightnessSeekBarColor(Color.HSVToColor(hsv));
        updateBrightnessSeekBarProgress(MAX_BRIGHTNESS - (this.mBrightness - MIN_BRIGHTNESS) / 0.95f);
    }

    /**
     * Receives the ARGB color built by getColorWithAlphaLevel after each pick or brightness drag.
     */
    interface OnColorPickListener {
        void onColorPick(int color);
    }
}
