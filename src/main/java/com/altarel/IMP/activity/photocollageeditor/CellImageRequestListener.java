/*
 * Receives an image request's completion for one collage cell and posts it, as an ImageLoadedTask,
 * to the renderer's handler so the cell is drawn on that handler's thread rather than the
 * caller's.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageRequest2;

class CellImageRequestListener implements com.altarel.IMP.imagemanager.ImageRequestListener
{
	final PhotoCollageRenderer renderer;
	final int cellIndex;
	
	CellImageRequestListener(PhotoCollageRenderer renderer, int cellIndex)
	{
		this.renderer = renderer;
		this.cellIndex = cellIndex;
	}
	
	@Override
	public void imageRequestDidComplete(ImageRequest2 request, ImageData image, Throwable error)
	{
		renderer.handler.post(new ImageLoadedTask(this, image, error));
	}
}
