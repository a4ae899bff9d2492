package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.Date;

/**
 * The Segment class is an abstract class describing a video or a photo to be used in Real Time.
 * 
 *
 */
public abstract class Segment implements Serializable
{
	//
	// const
	//
	
	private static final long serialVersionUID = 0l;
	
    /**
     * A segment whose url is one of these placeholders reports no media in hasMedia, even with a
     * media item set.
     */
    public static URL VIDEO_PLACEHOLDER_URL = new URL("asset://video?p=null");
    public static URL IMAGE_PLACEHOLDER_URL = new URL("asset://image?p=null");
	
	//
	// data members
	//

	protected String mMediaItemGPID = null;	       // the globalPersistentID of the media item
	/**
	 * Transient fields are not serialized. After deserialization only the GPID, duration and
	 * user-created flag remain, and mediaItem and url are null until set again.
	 */
	private transient int fallbackWidth;
	private transient int fallbackHeight;
	protected transient URL url = null;			   // the url of the asset
	
	protected transient MediaItem mediaItem = null;	   // reference to the media item in the library
	
	protected long mDuration;                      // the currently requested duration
	private transient URL cachedUrl;
	private boolean mUserCreated;               // created by the user
	
	//
	// constructors
	//
	
	protected Segment(URL url, int width, int height, long duration)
	{
		this.url = url;
		fallbackWidth = width;
		fallbackHeight = height;
		mDuration = duration;
	}
	
	/**
	 * creates a segment object from a MediaItem
	 * @param item - the media item object to be used
	 * @param duration - the duration of the segment to be read from the video
	 */
	protected Segment (MediaItem item, long duration)
	{
		mediaItem = item;
		// item must not be null. The fallback size stays 0 and is used only while mediaItem is
		// null.
		mMediaItemGPID = item.getGlobalPersistentID();
		url = item.getAssetURL();
		mDuration = duration;
	}
	
	/**
	 * Copy constructor.
	 */
	protected Segment(Segment segment)
	{
		// url, the fallback size and the artwork cache are not copied. The copy's url is null, and
		// without a media item its width and height are 0.
		mDuration = segment.getDuration();
		mediaItem = segment.getMediaItem();
		mMediaItemGPID = segment.getGlobalPersistentId();
		mUserCreated = segment.isUserCreated();
	}
	
	/**
	 * Checks whether the segment is matching another.
	 */
	public boolean matches(Segment other)
	{
		boolean matches = false;
		
		if (other == null)
			return false;
		
		// compare duration
		if (mDuration != other.mDuration)
			return false;
		
		// compare GPIDs
		String gpid = mMediaItemGPID;
		String otherGpid = other.mMediaItemGPID;
		if (gpid != null)
		{
			matches = gpid.equals(otherGpid);
		}
		else if (otherGpid == null)
		{
			matches = true;
		}
		
		return matches;
	}

	/**
	 * Sets the cached start time for the segment.
	 */
	public abstract void setCachedStartTime(long cachedStartTime);

	/**
	 * Returns  cached value of the start time
	 * @return -- Returns  cached value of the start time
	 */
	public abstract long getCachedStartTime();

	public abstract int getRotation();

	public boolean isVideo() {
		return false;
	}

	/**
	 * @return int -- 0 for a video, 1 for a photo and 2 for any other (audio) segment.
	 */
	public int getMediaType() {
		return isVideo() ? 0 : (isPhoto() ? 1 : 2);
	}
	public boolean  isPhoto() {
		return false;
	}
	
	
	/**
	 *  Sets the media item
	 * @param mediaItem - mediaItem for the segment.
	 */
	public void setMediaItem(MediaItem mediaItem)
	{
		this.mediaItem = mediaItem;
		// The artwork URL is derived from the media item, so the cached one is dropped.
		clearCache();
	}
	
	public void setDuration(long duration)
	{
		mDuration = duration;
	}
	
	public long getTimestamp()
	{
		// 0 when there is no media item or it has no date.
		long result = 0;
		
		if (mediaItem != null)
		{
			Date date = mediaItem.getReleaseDateOrInsertion();
			
			if (date != null)
			{
				result = date.getTime();
			}
		}
		
		return result;
	}
	
	
	/**
	 * @return string -- Returns a string that identifies the segment. Used for the caching system.
	 *
	 */
	public abstract String getCacheKey();
	
	public long getDuration()
	{
		return mDuration;
	}
	
	/**
	 * @return long -- The duration of the video (not necessarily the requested segment duration).
	 */
	public abstract long getSourceDuration();

	/**
	 * @return long -- The source start time for the segment.
	 */
	public abstract long getSourceStartTime();

	/**
	 * @return int -- Returns the height of the segment
	 *
	 */
	public int getHeight()
	{
		// Without a media item, the size given at construction is returned. For a 1920x1080 item
		// with orientation 6, height is 1920 and width is 1080.
		if (mediaItem == null)
			return fallbackHeight;

		// orientations 5 to 8 swap width and height
		if ((mediaItem.getOrientation() >= 5)
			&& (mediaItem.getOrientation() <= 8))
			return mediaItem.getVideoWidth();
		else
			return mediaItem.getVideoHeight();
	}


	public MediaItem getMediaItem() {
		 return mediaItem;
	}

	public String getGlobalPersistentId() {
		return mMediaItemGPID;
	}


	/**
	 * @return URL -- Returns the url of the segment.
	 *
	 */
	public URL getUrl()
	{
		return url;
	}

	/**
	 * Returns the width of the segment
	 * @return -- Returns the width of the segment
	 */
	public int getWidth()
	{
		if (mediaItem == null)
			return fallbackWidth;

		// orientations 5 to 8 swap width and height
		if ((mediaItem.getOrientation() >= 5)
			&& (mediaItem.getOrientation() <= 8))
			return mediaItem.getVideoHeight();
		else
			return mediaItem.getVideoWidth();
	}


	/**
	 * Returns true/false reflecting whether the segment is connected to a media item.
	 */
	public boolean hasMedia()
	{
		// True only with a media item and a non-placeholder url.
		return mediaItem != null &&
				!IMAGE_PLACEHOLDER_URL.equals(url) &&
				!VIDEO_PLACEHOLDER_URL.equals(url);
	}
	
	public boolean isUserCreated()
	{
		return mUserCreated;
	}
	
	/**
	 * returns an url of an adequate size in respect to the segment type
	 */
	public URL getArtworkUrl()
	{
		// Lazy cache. A null result is not kept, so createArtworkUrl runs again on the next call.
		if (cachedUrl == null)
		{
			cachedUrl = createArtworkUrl();
		}
		
		return cachedUrl;
	}
	
	protected abstract URL createArtworkUrl();
	
	/**
	 * Set segment URL.
	 * @param url the segment URL.
	 */
	public void setUrl(URL url)
	{
		this.url = url;
	}

	public void setUserCreated(boolean userCreated)
	{
		mUserCreated = userCreated;
	}
	
	protected void clearCache()
	{
		cachedUrl = null;
	}
}
