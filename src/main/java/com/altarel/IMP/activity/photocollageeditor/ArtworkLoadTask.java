/*
 * Runnable that continues one cell's load with the outcome of a photo URL lookup, either a
 * resolved URL or an exception, using the cell index, size and item held by its listener. A
 * cancelled render is ended here, a resolved URL is requested as a cached image, and on an error
 * the cell falls back to loading the item's artwork.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class ArtworkLoadTask implements Runnable
{
	final Exception error;
	final ArtworkLoadListener listener;
	final MediaItem.ResolvedUrl resolved;
	
	ArtworkLoadTask(ArtworkLoadListener listener, Exception e, MediaItem.ResolvedUrl resolved)
	{
		this.listener = listener;
		this.error = e;
		this.resolved = resolved;
	}

	@Override
	public void run()
	{
		// Checked first so a render cancelled while the lookup was pending ends through
		// finishRender instead of starting another image request.
		if (listener.renderer.isCancelled())
		{
			listener.renderer.finishRender();
		}
		else if (error == null)
		{
			URL imageUrl = resolved.getUrl();
			
			ImageOptions op = new ImageOptions();
			op.setQuality(4);
			op.setMode(1);
			op.setSampleSize(0);
			op.setRotate(false);
			op.setCacheResult(true);
			
			listener.renderer.requestImage(listener.cellIndex, imageUrl, listener.width, listener.height, op);
		}
		else
		{
			listener.renderer.loadCellImage(listener.cellIndex, listener.item, listener.width, listener.height);
		}
	}
}
