/*
 * Horizontal colour spectrum control: a 768 by 1 gradient bitmap is built once and stretched over
 * the padded content area, and a ring marks the selected point. Touches arrive through a
 * GestureDetector; onDown and onScroll move the selection, and notifySelection clamps it, reads
 * the colour under it and calls the listener. setCurrentColor goes the other way, searching the
 * gradient for the nearest colour and moving the ring without notifying. onSizeChanged recomputes
 * the scale between view and bitmap and re-places the ring, and setPadding keeps every side wide
 * enough for the ring.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class SpectrumColorPicker extends View implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener
{
  // -- Types
  //

  /**
   * Interface definition for a callback to be invoked when
   * the user changes color selection.
   */
  public interface OnColorPickListener
  {
    /**
     * Called when the user changes color selection.
     *
     * @param picker The picker that was changed.
     */
    void onColorPicked(SpectrumColorPicker picker);
  }

  // -- Fields
  //

  private Paint bitmapPaint;
  private Bitmap gradientBitmap;
  /**
   * View pixels per bitmap pixel, set in onSizeChanged and 1 until then.
   */
  private float scaleX, scaleY;
  private OnColorPickListener onColorPickListener;
  private Paint ringPaint;
  private float ringRadius;
  private int currentColor;
  /**
   * Selection in content coordinates, measured from the top-left padding corner.
   */
  private int selectedX, selectedY;
  private Rect bitmapBounds;
  private GestureDetector gestureDetector;
  /**
   * Smallest padding allowed on any side, so a ring drawn at an edge of the content area stays
   * inside the view.
   */
  private int minPadding;

  // -- Constructors
  //

  {
    // Instance initialisers run after the super constructor and before the rest of each
    // constructor body, so ringPaint and ringRadius exist by the time minPadding is computed.
    DisplayMetrics dm = getResources().getDisplayMetrics();

    scaleX = 1;
    scaleY = 1;

    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    ringPaint.setColor(Color.WHITE);
    ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, dm));
    ringPaint.setStyle(Paint.Style.STROKE);

    ringRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 4, dm);

    bitmapBounds = new Rect();

    gestureDetector = new GestureDetector(getContext(), this);
    gestureDetector.setOnDoubleTapListener(this);
    // Long press detection is off, so onLongPress is never reached.
    gestureDetector.setIsLongpressEnabled(false);
  }

  public SpectrumColorPicker(Context context)
  {
    this(context, null);
  }

  public SpectrumColorPicker(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public SpectrumColorPicker(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    // Nine colour stops, spread evenly across the width because the positions argument is null.
    int[] colors = { 0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00,
            0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000, 0xFF000000 };

    int width = 768;

    // The bitmap is one pixel high, so only the x position picks a colour.
    gradientBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(gradientBitmap);

    Shader s = new LinearGradient(0, 0, gradientBitmap.getWidth(), 0, colors, null, Shader.TileMode.CLAMP);

    bitmapPaint = new Paint();
    bitmapPaint.setStyle(Paint.Style.FILL);
    bitmapPaint.setShader(s);

    canvas.drawRect(0, 0, gradientBitmap.getWidth(), gradientBitmap.getHeight(), bitmapPaint);

    // currentColor starts at 0, so this call always passes its equality check and sets the first
    // selection.
    setCurrentColor(Color.WHITE);

    // Example: a radius of 11.1 px and a 2.2 px stroke give ceil(11.1 + 1.1) = 13 px, the radius
    // plus the half of the stroke that reaches past it.
    minPadding = (int) Math.ceil(ringRadius + (ringPaint.getStrokeWidth() / 2));
    // Re-applies the current padding through the override below so each side is raised to at least
    // minPadding.
    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
  }

  // -- Methods
  //

  private int colorAt(int x, int y)
  {
    // Division maps content coordinates to bitmap pixels: with content 384 px wide, scaleX is 0.5
    // and x 100 reads pixel 200; any clamped y below the content height divides to 0, the only
    // bitmap row.
    x = (int) (x / scaleX);
    y = (int) (y / scaleY);

    return gradientBitmap.getPixel(x, y);
  }

  private Point findPointForColor(int color)
  {
    // Scans the bitmap row for the smallest squared RGB distance, ignoring alpha; with strict
    // less-than the first of equal matches wins, and an exact match ends the scan early.
    int width = gradientBitmap.getWidth();
    int bestFit = Integer.MAX_VALUE;
    int bestFitIndex = 0;

    // find the X coordinate; the Y coordinate stays at the current selection
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    int[] pixels = new int[width];
    gradientBitmap.getPixels(pixels, 0, width, 0, 0, width, 1);

    for (int i = 0; i < width; i++)
    {
      int c = pixels[i];

      int rb = Math.abs(Color.red(c) - r);
      int gb = Math.abs(Color.green(c) - g);
      int bb = Math.abs(Color.blue(c) - b);

      int bcf = rb * rb + gb * gb + bb * bb;

      if (bcf < bestFit)
      {
        bestFit = bcf;
        bestFitIndex = i;

        if (bcf == 0) // exact match
        {
          break;
        }
      }
    }

    // The bitmap index is scaled back to view coordinates; y stays where the selection already
    // was.
    return new Point((int) (bestFitIndex * scaleX), selectedY);
  }

  /**
   * Return the selected color in spectrum.
   *
   * @return The ARGB 32-bit color associated with this color.
   */
  public int getCurrentColor()
  {
    return currentColor;
  }

  /**
   * Return the callback which will be invoked when
   * the user changes color selection.
   *
   * @return A callback, or null if there isn't one set.
   */
  public OnColorPickListener getOnColorPickListener()
  {
    return onColorPickListener;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onDown(MotionEvent e)
  {
    // Positions are taken relative to the content area; notifySelection clamps anything that falls
    // outside it.
    selectedX = (int) (e.getX() - getPaddingLeft());
    selectedY = (int) (e.getY() - getPaddingTop());
    notifySelection();
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    int x = getPaddingLeft();
    int y = getPaddingTop();

    canvas.drawBitmap(gradientBitmap, null, bitmapBounds, bitmapPaint);
    canvas.drawCircle(x + selectedX, y + selectedY, ringRadius, ringPaint);
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    setMeasuredDimension(w, h);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    int x0 = getPaddingLeft();
    int y0 = getPaddingTop();
    int x1 = getWidth() - getPaddingRight();
    int y1 = getHeight() - getPaddingBottom();

    float x = e2.getX();
    float y = e2.getY();

    // Each axis is updated only while the finger is inside the content area, so dragging past an
    // edge keeps the last value on that axis.
    if ((x >= x0) && (x < x1))
    {
      selectedX = (int) (x - x0);
    }

    if ((y >= y0) && (y < y1))
    {
      selectedY = (int) (y - y0);
    }

    notifySelection();
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e)
  {
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

    int bw = gradientBitmap.getWidth();
    int bh = gradientBitmap.getHeight();

    // Example: content 384 by 40 over the 768 by 1 bitmap gives scaleX 0.5 and scaleY 40.
    scaleX = (float) width / bw;
    scaleY = (float) height / bh;

    bitmapBounds.top = getPaddingTop();
    bitmapBounds.left = getPaddingLeft();
    bitmapBounds.right = Math.max(getWidth() - getPaddingRight(), bitmapBounds.left);
    bitmapBounds.bottom = Math.max(getHeight() - getPaddingBottom(), bitmapBounds.top);

    // The ring is placed again from the stored colour, since the old coordinates were in the
    // previous size's scale.
    Point p = findPointForColor(currentColor);
    selectedX = p.x;
    selectedY = p.y;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    // Always returning true keeps the rest of the gesture coming to this view.
    gestureDetector.onTouchEvent(ev);
    return true;
  }

  private void notifySelection()
  {
    int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

    // Clamps the selection into 0 to width-1 and 0 to height-1; an empty content area pins both to
    // 0.
    if (selectedX < 0)
    {
      selectedX = 0;
    }

    if (selectedX >= width)
    {
      selectedX = Math.max(width - 1, 0);
    }

    if (selectedY < 0)
    {
      selectedY = 0;
    }

    if (selectedY >= height)
    {
      selectedY = Math.max(height - 1, 0);
    }

    currentColor = colorAt(selectedX, selectedY);

    if (onColorPickListener != null)
    {
      // Only onDown and onScroll lead here, so listeners are never called for setCurrentColor.
      onColorPickListener.onColorPicked(this);
    }

    invalidate();
  }

  /**
   * Update color selection.
   *
   * @param color The ARGB 32-bit color associated with this color.
   */
  public void setCurrentColor(int color)
  {
    if (color != currentColor)
    {
      // The stored colour is the one passed in, not the nearest gradient pixel, until a touch
      // replaces it.
      currentColor = color;

      Point p = findPointForColor(color);
      selectedX = p.x;
      selectedY = p.y;

      invalidate();
    }
  }

  /**
   * Register a callback to be invoked when the user changes
   * color selection.
   *
   * @param onColorPickListener The callback that will run.
   */
  public void setOnColorPickListener(OnColorPickListener onColorPickListener)
  {
    this.onColorPickListener = onColorPickListener;
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom)
  {
    // Each side is raised to minPadding; larger values pass through unchanged.
    super.setPadding(Math.max(minPadding, left), Math.max(minPadding, top), Math.max(minPadding, right), Math
            .max(minPadding, bottom));
  }
}
