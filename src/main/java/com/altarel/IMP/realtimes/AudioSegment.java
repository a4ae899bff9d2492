/*
 * Represents an audio segment over a fixed range of its media item. The source start and source
 * duration are set once in the constructor and reported back through the Segment accessors.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

@SuppressWarnings("serial")
public class AudioSegment extends Segment {
	private static final long serialVersionUID = 0L;
	private long mSourceStartTime;
	private long mSourceDuration;

	public AudioSegment(MediaItem item, long sourceStartTime, long sourceDuration, long duration) {
		super(item, duration);

		mSourceStartTime = sourceStartTime;
		mSourceDuration = sourceDuration;
	}

	@Override
	public void setCachedStartTime(long msStartTime) {
		throw new RuntimeException("Method not supported!");
	}

	/**
	 * The cached start time is always the source start, which is why setting it is rejected.
	 */
	@Override
	public long getCachedStartTime() {
		return mSourceStartTime;
	}

	@Override
	public long getSourceDuration() {
		return mSourceDuration;
	}

	@Override
	public long getSourceStartTime() {
		return mSourceStartTime;
	}

	@Override
	public int getRotation() {
		return 2;
	}

	@Override
	public String getCacheKey(){
		return "";
	}

	@Override
	protected URL createArtworkUrl() {
		return null;
	}
}
