/*
 * Computes the matrix that draws an image into a viewport of the target size at a cell's zoom and
 * pan, and snaps scaled rectangles outward to whole pixels. computeMatrix maps the image at scale
 * 1, scales its bounds by the zoom, turns the fractional pan into a clamped pixel offset, and then
 * either centres content smaller than the viewport or shifts larger content by the negated offset.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.altarel.IMP.imagemanager.ImageData;

final class OverlayGeometry
{
	private static float clampX(float panX, float contentWidth, int viewWidth)
	{
		// The upper bound is checked last, so content narrower than the view gives a negative
		// offset; computeMatrix centres that case instead of using the offset.
		if (panX < 0)
			panX = 0;
		if (panX  + viewWidth > contentWidth)
			panX = contentWidth - viewWidth;
		
		return panX;
	}

	private static float clampY(float panY, float contentHeight, int viewHeight)
	{
		if (panY < 0)
			panY = 0;
		if (panY  + viewHeight > contentHeight)
			panY = contentHeight - viewHeight;
		
		return panY;
	}

	public static void scaleAndSnapRect(RectF rect, float scale)
	{
		rect.top *= scale;
		rect.left *= scale;
		rect.right *= scale;
		rect.bottom *= scale;

		// Top and left round down while right and bottom round up, so the rect only grows: with
		// scale 1.5, left 3 becomes 4.5 then 4, and right 7 becomes 10.5 then 11.
		rect.top = (float)Math.floor(rect.top);
		rect.left = (float)Math.floor(rect.left);
		rect.right = (float)Math.ceil(rect.right);
		rect.bottom = (float)Math.ceil(rect.bottom);
	}

	public static Matrix computeMatrix(ImageData imageData, CropState cropState, int targetWidth, int targetHeight)
	{
		CellState cell = cropState.getCell();

		RectF viewport = new RectF(0, 0, targetWidth, targetHeight);

		int viewportWidth = (int)viewport.width();
		int viewportHeight = (int)viewport.height();

		float zoom = cell.zoom;

		// First, map the image to 1:1 scale
		Matrix matrix = imageData.getTransformMatrix(viewportWidth, viewportHeight, 1);
		
		RectF imageRegion = new RectF(0, 0, imageData.getWidth(), imageData.getHeight());
		
		matrix.mapRect(imageRegion);

		float contentWidth = imageRegion.width();
		float contentHeight = imageRegion.height();

		float scaledContentWidth = contentWidth * zoom;
		float scaledContentHeight = contentHeight * zoom;
		
		// Compute the offset in the proper scale (based on the zoom)
		float panX = cell.panX;
		float panY = cell.panY;
		
		// The pan fraction marks the point to centre in the viewport: content 2000 wide, pan 0.9
		// and viewport 800 give 1800 - 400 = 1400, which clampX lowers to 2000 - 800 = 1200.
		float panOffsetX = scaledContentWidth * panX - viewportWidth / 2;
		float panOffsetY = scaledContentHeight * panY - viewportHeight / 2;
		
		// Clamp the offset

		panOffsetX = clampX(panOffsetX, scaledContentWidth, viewportWidth);
		panOffsetY = clampY(panOffsetY, scaledContentHeight, viewportHeight);
		
		matrix.postScale(zoom, zoom);

		float dx = scaledContentWidth <= viewportWidth ?  (viewportWidth - scaledContentWidth)/ 2 : -panOffsetX;
		float dy = scaledContentHeight <= viewportHeight ? (viewportHeight - scaledContentHeight) / 2 : - panOffsetY;
		
		matrix.postTranslate(dx, dy);
		
		return matrix;
	}

}
