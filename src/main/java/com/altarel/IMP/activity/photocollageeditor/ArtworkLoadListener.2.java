package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

class ArtworkLoadListener implements MediaItem.ResolveCallback
{
	final PhotoCollageRenderer renderer;
	final int cellIndex;
	final int width;
	final int height;
	final MediaItem item;
	
	ArtworkLoadListener(PhotoCollageRenderer renderer, int cellIndex, int width, int height, MediaItem item)
	{
		this.renderer = renderer;
		this.cellIndex = cellIndex;
		this.width = width;
		this.height = height;
		this.item = item;
	}
	
	@Override
	public void onResult(MediaItem mediaItem, MediaItem.ResolvedUrl resolvedUrl, Exception e)
	{
		// The result may arrive on another thread; posting moves handling onto the renderer's
		// handler thread.
		renderer.handler.post(new ArtworkLoadTask(this, e, resolvedUrl));
	}
}
