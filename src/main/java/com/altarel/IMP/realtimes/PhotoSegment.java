/*
 * Represents a still photo as a Segment whose source always starts at 0 and lasts as long as its
 * display duration.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

@SuppressWarnings("serial")
public class PhotoSegment extends Segment {
	private static final long serialVersionUID = 0L;

	public PhotoSegment(URL url, int width, int height, long duration) {
		super(url, width, height, duration);
	}
	
	public PhotoSegment(MediaItem item, long duration) {
		super(item, duration);
	}
	
	public PhotoSegment(MediaItem item){
		this(item, 4420L);
	}
	
	public PhotoSegment(PhotoSegment other){
		super(other);
	}
	
	// Setting a start time is not supported.
	@Override
	public void setCachedStartTime(long msStartTime) {
		throw new RuntimeException("Method not supported!");
	}
		
	@Override
	public long getCachedStartTime() {
		return 0;
	}
	
	/**
	 * A still has no timeline of its own, so the source duration is the display duration.
	 */
	@Override
	public long getSourceDuration() {
		return getDuration();
	}

	@Override
	public long getSourceStartTime() {
		return 0;
	}

	@Override
	public int getRotation() {
		return 1;
	}
	
	/**
	 * Keyed by mMediaItemGPID, so photo segments of the same media item share a cache key.
	 */
	@Override
	public String getCacheKey() {
		return mMediaItemGPID;
	}
	
	@Override
	public boolean isPhoto(){
		return true;
	}
	/**
	 * Artwork comes from the media item, or is null when the segment has no media item.
	 */
	@Override
	protected URL createArtworkUrl() {
		return (mediaItem != null) ? mediaItem.getArtworkURL() : null;
	}
}
