/*
 * Draws one rectangle filled with a paint made from a PhotoCollageBorder, either a solid colour or
 * a tiled texture, chosen by the border's type. setBorder rebuilds the paint and asks for a
 * redraw, and onDraw fills the padded area with whatever paint it then holds.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that renders a preview of a collage border.
 */
final class BorderPreviewView extends View
{
  // -- Fields
  //

  private Paint fillPaint;
  private PhotoCollageBorder border;

  // -- Constructors
  //

  public BorderPreviewView(Context context)
  {
    this(context, null);
  }

  public BorderPreviewView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public BorderPreviewView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  // -- Modifiers
  //

  /**
   * Set the border that the view renders.
   *
   * @param border The border.
   */
  public void setBorder(PhotoCollageBorder border)
  {
    this.border = border;

    // A null border clears the paint, so onDraw then draws nothing.
    if (border != null)
    {
      switch (border.getType())
      {
        case COLOR:
        {
          fillPaint = new Paint(Paint.DITHER_FLAG);
          fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
          fillPaint.setStyle(Paint.Style.FILL);
          fillPaint.setColor(this.border.getColor());
          break;
        }

        case TEXTURE:
        {
          fillPaint = CollageRenderUtils.createTilePaint(this.border.getStyle(), getResources());
          break;
        }
      }
    }
    else
    {
      fillPaint = null;
    }

    invalidate();
  }

  // -- Methods
  //

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (fillPaint != null)
    {
      // The fill covers the area inside the padding; the max calls keep right at least left and
      // bottom at least top, so a view 100 wide with 10 padding each side fills 10 to 90, and one
      // narrower than its padding gets an empty rect.
      int x1 = getPaddingTop();
      int x0 = getPaddingLeft();
      int x3 = Math.max(getWidth() - getPaddingRight(), x0);
      int y3 = Math.max(getHeight() - getPaddingBottom(), x1);
      canvas.drawRect(x0, x1, x3, y3, fillPaint);
    }
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // resolveSize takes the spec size under EXACTLY, the smaller of the suggested minimum and the
    // limit under AT_MOST, and the suggested minimum when unspecified.
    int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    setMeasuredDimension(w, h);
  }
}
