/*
 * Runs on the renderer's handler after a cell's image request completes: it clears the cell's
 * stored request, so a later cancel skips it, then passes image and error to onImageLoaded.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageData;

class ImageLoadedTask implements Runnable
{
	final ImageData image;
	final Throwable error;
	final CellImageRequestListener listener;
	
	ImageLoadedTask(CellImageRequestListener listener, ImageData image, Throwable error)
	{
		this.listener = listener;
		this.image = image;
		this.error = error;
	}
	
	@Override
	public void run()
	{
		listener.renderer.imageRequests[listener.cellIndex] = null;
		listener.renderer.onImageLoaded(listener.cellIndex, image, error);
	}
}
