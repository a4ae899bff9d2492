/*
 * Renders a sticker overlay by loading its drawable once in the constructor and drawing it with
 * the overlay's current alpha; with no sticker or no drawable, nothing is drawn and both sizes
 * stay 0.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.altarel.realtimes.Sticker;

public final class StickerView extends OverlayRenderer
{
	private Drawable drawable;
	private float width, height;
	
	public StickerView(Context context, StickeredPhotoOverlay overlay)
	{
		super(overlay);
		
		Sticker sticker = ((StickerOverlay)overlay).getSticker();
		
		if (sticker != null)
		{
			// A non-null resource path is loaded as a file; otherwise the sticker's packaged
			// resource id is used.
			String resourcePath = sticker.getResourcePath();
			if (null != resourcePath)
			{
				drawable = Drawable.createFromPath(resourcePath);
			}
			else
			{
				drawable = context.getResources().getDrawable(sticker.getResourceId());
			}
			if (drawable != null)
			{
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				
				// Bounds are anchored at the origin, so draw places the sticker at the canvas's
				// current origin.
				drawable.setBounds(0, 0, (int)width, (int)height);
			}
			else
			{
				width = height = 0;
			}
		}
		else
		{
			width = height = 0;
		}
	}
	
	// Rendering
	
	@Override
	public void draw(Canvas canvas)
	{
		if (drawable != null)
		{
			int alpha = getAlpha();
			
			drawable.setAlpha(alpha);
			drawable.draw(canvas);
		}
	}
	
	
	
	@Override
	protected float getContentWidth()
	{
		return height;
	}
	
	@Override
	protected float getContentHeight()
	{
		return width;
	}
}
