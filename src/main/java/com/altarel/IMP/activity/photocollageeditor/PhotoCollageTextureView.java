/*
 * View that fills its padded area with a tiled paint built from an AbstractPattern. setTexture
 * rebuilds the paint and invalidates only when a different pattern object is given, and onDraw
 * draws nothing while no pattern is set. Measuring resolves only the suggested minimum size
 * against the parent's spec.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Renders patterns used for borders.
 */
public final class PhotoCollageTextureView extends View
{
	// private data members
	private AbstractPattern texture;
	private Paint texturePaint;
	
	// public methods
	
	public PhotoCollageTextureView(Context context)
	{
		this(context, null);
	}
	
	public PhotoCollageTextureView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PhotoCollageTextureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setTexture(AbstractPattern texture)
	{
		// Compared by reference, so passing the same object again neither rebuilds the paint nor
		// redraws.
		if (this.texture != texture)
		{
			this.texture = texture;
			
			if (texture != null)
			{
				texturePaint = CollageRenderUtils.createTilePaint(texture, getResources());
			}
			else
			{
				texturePaint = null;
			}
			
			invalidate();
		}
	}

	// overrides
	
	@Override
	protected void onDraw(Canvas canvas)
	{				
		if (texturePaint != null)
		{
			int left = getPaddingLeft(), top = getPaddingTop();
	    	// The max keeps the rect from inverting when padding exceeds the size: width 10 with
	    	// paddings of 8 and 8 gives right = left = 8, an empty rect.
	    	int right = Math.max(getWidth() - getPaddingRight(), left), bottom = Math.max(getHeight() - getPaddingBottom(), top);
	    	canvas.drawRect(left, top, right, bottom, texturePaint);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// resolveSize returns the minimum under UNSPECIFIED, the spec size under EXACTLY, and the
		// smaller of the two under AT_MOST.
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
