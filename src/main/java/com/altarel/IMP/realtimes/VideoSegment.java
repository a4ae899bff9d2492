package com.altarel.IMP.realtimes;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * Describes a video segment to be used in Real Time.
 * 
 *
 */
public class VideoSegment extends Segment
{
    private static final long serialVersionUID = 0l;

	//
	// data members
	//

	private long mSourceStartTime = 0;				// Time (measured from beginning of asset)
	private long mSourceDuration = 0;				// Duration of the asset
	private long mCachedSourceStartTime = 0;		// cached source start time

	//
	// constructors
	//
	
	/**
	 * Constructor.
	 * @param url - url to the video asset
	 * @param sourceStartTime -- start time of the clip
	 * @param sourceFullDuration - length of the source video
	 * @param duration - duration of the segment
	 */
	public VideoSegment(URL url, int width, int height, long sourceStartTime, long sourceFullDuration, long duration)
	{
        super(url, width, height, duration);
		
		mSourceStartTime = sourceStartTime;
		// The cached start begins equal to the source start. Afterwards only setCachedStartTime
		// changes it, not setSourceStartTime.
		mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceFullDuration;
	}
	
	/**
	 * Creates a video segment object from a MediaItem
	 *
	 * @param item - the media item object to be used
	 * @param sourceStartTime - trim position (measured from beginning of asset)
	 * @param sourceFullDuration - duration in the source file that is used
	 * @param duration - the duration of the segment
	 */
	public VideoSegment(MediaItem item, final long sourceStartTime, long sourceFullDuration, long duration)
	{
		super(item, duration);
		
		mSourceStartTime = sourceStartTime;
		mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceFullDuration;
	}

	/**
	 * Copy constructor.
	 */
	public VideoSegment(VideoSegment segment)
	{
		super(segment);
		
		mSourceStartTime = segment.getSourceStartTime();
		// Takes the other segment's source start, not its cached start.
		mCachedSourceStartTime = segment.getSourceStartTime();
		mSourceDuration = segment.getSourceDuration();
	}
	
	//
	// public interface
	//
	
	@Override
	public boolean matches(Segment other)
	{
		// Video segments only match video segments; instanceof also rejects null. The base check
		// then compares duration and GPID.
		if (!(other instanceof VideoSegment))
			return false;
		
		VideoSegment otherVideo = (VideoSegment)other;
		
		return super.matches(other) &&
				mSourceStartTime == otherVideo.mSourceStartTime &&
				mSourceDuration == otherVideo.mSourceDuration;
	}
	
	/**
	 * set the cached start time for the video segment.
	 */
	@Override
	public void setCachedStartTime(long cachedStartTime)
	{
		mCachedSourceStartTime = cachedStartTime;
	}

	public void setSourceDuration(long d) { mSourceDuration = d; }

	public void setSourceStartTime(long startTime) {
		mSourceStartTime = startTime;
		// The thumbnail time is derived from the start time, so the cached artwork URL is dropped.
		clearCache();
	}


	@Override
	public int getRotation()
	{
		return 0;
	}

	/**
	 * @return string -- Returns a string to represent the video segment as a string for caching purposes.
	 *
	 */
	@Override
	public String getCacheKey()
	{
		// For example "abc-5000-3000". A segment without a GPID gives a key starting with "null-".
		return mMediaItemGPID + "-" + mSourceStartTime + "-" + mDuration;
	}

	@Override
	public long getSourceDuration() {
		return mSourceDuration;
	}

	/**
	 * @return long -- Returns the trimmed start time (start time measured from beginning of the asset)
	 *
	 */
	@Override
	public long getSourceStartTime() {
		return mSourceStartTime;
	}


	@Override
	protected URL createArtworkUrl()
	{
		MediaItem item = mediaItem;
		
		if (item == null) {
			// No media item gives no artwork. The null is not cached, so it is retried on each
			// request.
			return null;
		}
		else if (!item.isOnLocalDevice()) {
			return item.getArtworkURL();
		}
		else {
			// build thumbnail url
			ImageManager imageMgr = ImageManager.getInstance();
			String fileName = item.getOnDevice().getAssetURL().getPath();
			
			// thumbnail time is the clip start, but no earlier than 60, scaled by 1000
			long thumbnailTime = Math.max(mSourceStartTime, 60) * 1000L;
			
			// For example, a start of 0 gives 60000 and a start of 2000 gives 2000000.
			URL artworkUrl = imageMgr.buildUrl(fileName, thumbnailTime, 2);
			
			return artworkUrl;
		}
	}

	@Override
	public boolean isVideo()
	{
		return true;
	}

	@Override
	public long getCachedStartTime()
	{
		return mCachedSourceStartTime;
	}

	@Override
	public long getTimestamp()
	{
		// Adds the trim start to the item's date, so clips of one video order by position. Without
		// a media item the result is just the start time.
		return super.getTimestamp() + mSourceStartTime;
	}
}
