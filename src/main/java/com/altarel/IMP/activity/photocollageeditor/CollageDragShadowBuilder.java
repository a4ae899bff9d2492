package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.altarel.IMP.imagemanager.ImageData;

/**
 * Provides cell content drag rendering.
 */
final class CollageDragShadowBuilder extends View.DragShadowBuilder
{
	private ImageData image;
	private PhotoCollageLayout collage;
	private int index;
	private float collageWidth;
	private int offsetX;
	private int offsetY;
	private RectF bounds;
	
	
	/**
	 * Initialises the collage content drag shadow.
	 * 
	 * @param view the collage view.
	 * @param collage the collage model.
	 * @param index the cell index which is being dragged.
	 * @param offsetX the horizontal touch point offset.
	 * @param offsetY the vertical touch point offset.
	 */
	public CollageDragShadowBuilder(PhotoCollageView view, PhotoCollageLayout collage, int index, int offsetX, int offsetY)
	{
		// The image is captured when the drag starts. A later change to the cell does not alter
		// the shadow.
		this.image = view.getCellView(index).getImage();
		this.collage = collage;
		this.index = index;
		this.collageWidth = view.getCollageWidth();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.bounds = new RectF();
		
		// The cell rect is computed in collage units and scaled to pixels by the view width. It is
		// then moved to the origin so the shadow canvas starts at the cell's top-left corner.
		this.collage.computeCellRect(this.index, this.bounds);
		CollageRenderUtils.scaleRect(bounds, this.collageWidth);
		this.bounds.offsetTo(0, 0);
	}
	
	
	@Override
	public void onDrawShadow(Canvas canvas)
	{
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		Matrix matrix = CollageRenderUtils.computeCellMatrix(this.image, this.collage, this.index, this.collageWidth);
		int width = (int) this.bounds.width();
		int height = (int) this.bounds.height();
		// The corner radius comes from the collage layout, scaled the same way as the cell
		// bounds.
		float radius = CollageRenderUtils.ceilScaled(this.collage.getCornerRadius(), this.collageWidth);
		
		// Guards against a zero-sized cell. Then nothing is drawn at all.
		if (width > 0 && height > 0)
		{
			canvas.save();
			canvas.clipRect(this.bounds);
			canvas.drawBitmap(this.image.getBitmap(), matrix, paint);
			
			if (radius > 0)
			{
				paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				// DST_IN keeps the photo pixels only where the rounded mask is opaque, which cuts
				// off the corners already drawn.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(CollageRenderUtils.createRoundedMask(width, height, radius), new Matrix(), paint);
			}
			
			canvas.restore();
		}
	}

	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
	{
		shadowSize.set((int) this.bounds.width(), (int) this.bounds.height());
		// The touch point is the shadow centre shifted by the finger's offset, so the shadow stays
		// under the finger where it was grabbed.
		shadowTouchPoint.set(shadowSize.x / 2 + this.offsetX, shadowSize.y / 2 + this.offsetY);
	}
}
