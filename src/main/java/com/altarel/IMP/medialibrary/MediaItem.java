package com.altarel.IMP.medialibrary;

import android.content.res.Resources;
import android.net.Uri;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;
import com.altarel.util.DateFormats;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;

import app.curation.SignatureCache;
import app.curation.TrackInfo;

import bd.com.robi.mydrive.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class MediaItem extends MediaEntity
{
	// Constants
	public static final MediaProperty mediaType = new MediaProperty("MEDIATYPE", 0x00002000L);
	public static final MediaProperty playbackDuration = new MediaProperty("PLAYBACKDURATION", 0x00004000);
	public static final MediaProperty artworkUrl = new MediaProperty("ARTWORKURL", 0x00008000);
	public static final MediaProperty artist = new MediaProperty("ARTIST", 0x00010000);
	public static final MediaProperty artistId = new MediaProperty("ARTIST_ID", 0x00020000);
	public static final MediaProperty artistArtworkUrl = new MediaProperty("ARTISTARTWORKURL", 0x00040000);
	public static final MediaProperty assetUrl = new MediaProperty("ASSETURL", 0x00080000);
	public static final MediaProperty assetSource = new MediaProperty("ASSETSOURCE", 0x00100000);
	public static final MediaProperty fileName = new MediaProperty("FILENAME", 0x00200000);
	public static final MediaProperty fileSize = new MediaProperty("FILESIZE", 0x00400000);
	public static final MediaProperty localFileLocation = new MediaProperty("LOCALFILELOCATION", 0x00800000);
	public static final MediaProperty localFileOrigin = new MediaProperty("LOCALFILEORIGIN", 0x01000000);
	public static final MediaProperty sharedMaster = new MediaProperty("SHAREDMASTER", 0x02000000);
	public static final MediaProperty playCount = new MediaProperty("PLAYCOUNT", 0x04000000);
	public static final MediaProperty lastPlayedDate = new MediaProperty("LASTPLAYEDDATE", 0x08000000);
	public static final MediaProperty lastPlayedPosition = new MediaProperty("LASTPLAYEDPOSITION", 0x10000000);
	public static final MediaProperty containerFileType = new MediaProperty("CONTAINERFILETYPE", 0x20000000);

	public static final MediaProperty audioCodecs = new MediaProperty("AUDIOCODECS", 1);
	public static final MediaProperty videoCodecs = new MediaProperty("VIDEOCODECS", 1);
	public static final MediaProperty containerBitrate = new MediaProperty("CONTAINERBITRATE", 1);
	public static final MediaProperty audioBitrate = new MediaProperty("AUDIOBITRATE", 1);
	public static final MediaProperty videoBitrate = new MediaProperty("VIDEOBITRATE", 1);
	public static final MediaProperty videoProfile = new MediaProperty("VIDEOPROFILE", 1);
	public static final MediaProperty videoProfileLevel = new MediaProperty("VIDEOPROFILELEVEL", 1);
	public static final MediaProperty videoBFrameLevel = new MediaProperty("VIDEOBFRAMELEVEL", 1);
	public static final MediaProperty videoWidth = new MediaProperty("VIDEOWIDTH", 0x40000000);
	public static final MediaProperty videoHeight = new MediaProperty("VIDEOHEIGHT", 0x80000000L);
	public static final MediaProperty videoFrameRate = new MediaProperty("VIDEOFRAMERATE", 1);
	public static final MediaProperty audioProfile = new MediaProperty("AUDIOPROFILE", 1);
	public static final MediaProperty audioProfileLevel = new MediaProperty("AUDIOPROFILELEVEL", 1);
	public static final MediaProperty audioChannelCount = new MediaProperty("AUDIOCHANNELCOUNT", 1);
	public static final MediaProperty audioSampleRate = new MediaProperty("AUDIOSAMPLERATE", 1);
	public static final MediaProperty audioSampleFormat = new MediaProperty("AUDIOSAMPLEFORMAT", 1);

	public static final MediaProperty lastItemSharedFromDate = new MediaProperty("LASTITEMSHAREDFROMDATE", 1L << 32);
	public static final MediaProperty lastItemSharedToDate = new MediaProperty("LASTSITEMHAREDTODATE", 1L << 33);

	public static final MediaProperty orientation = new MediaProperty("ORIENTATION", 1);
	public static final MediaProperty sharpness = new MediaProperty("SHARPNESS", 1);
	public static final MediaProperty vivacity = new MediaProperty("VIVACITY", 1);
	public static final MediaProperty faces = new MediaProperty("FACES", 1);

	public static final MediaProperty curationVersion = new MediaProperty("CURATIONVERSION", 1);

	public static final MediaProperty externalMediaId = new MediaProperty("EXTERNALMEDIAID", 1);
	public static final MediaProperty storageType = new MediaProperty("STORAGETYPE", 1);

	public static final MediaProperty dateTaken = new MediaProperty("DATETAKEN", 1);

	public static final MediaProperty latitude = new MediaProperty("LATITUDE", 1L << 34);
	public static final MediaProperty longitude = new MediaProperty("LONGITUDE", 1L << 35);

	public static final MediaProperty groupNames = new MediaProperty("GROUPNAMES", 1);
	public static final MediaProperty groupPersonIds = new MediaProperty("GROUPPERSIDS", 1);
	public static final MediaProperty groupIds = new MediaProperty("GROUPIDS", 1);

	public static final MediaProperty sharedFromIds = new MediaProperty("SHAREDFROMIDS", 1);
	public static final MediaProperty sharedToIds = new MediaProperty("SHAREDTOIDS", 1);


	private static Random random = new Random();

	private static HashSet<MediaProperty> searchResetProperties = new HashSet<MediaProperty>(4);
	static
	{
		searchResetProperties.add(PROPERTY_LAST_MODIFICATION_DATE);
		searchResetProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);
		searchResetProperties.add(playCount);
		searchResetProperties.add(PROPERTY_TITLE_NORMALIZED);
	};

	private static ArrayList<MediaProperty> defaultPropertyList;
	static
	{
		defaultPropertyList = new ArrayList<MediaProperty>(33);
		defaultPropertyList.add(PROPERTY_GLOBAL_PERSISTENT_ID);
		defaultPropertyList.add(PROPERTY_PERSISTENT_ID);
		defaultPropertyList.add(PROPERTY_TITLE);
		defaultPropertyList.add(PROPERTY_TITLE_NORMALIZED);
		defaultPropertyList.add(PROPERTY_DEVICE_ID);
		defaultPropertyList.add(PROPERTY_LAST_MODIFICATION_DATE);
		defaultPropertyList.add(PROPERTY_LIBRARY_INSERTION_DATE);
		defaultPropertyList.add(PROPERTY_DESCRIPTION);
		defaultPropertyList.add(mediaType);
		defaultPropertyList.add(playbackDuration);
		defaultPropertyList.add(artworkUrl);
		defaultPropertyList.add(artist);
		defaultPropertyList.add(artistId);
		defaultPropertyList.add(artistArtworkUrl);
		defaultPropertyList.add(PROPERTY_RELEASE_DATE);
		defaultPropertyList.add(assetUrl);
		defaultPropertyList.add(assetSource);
		defaultPropertyList.add(fileName);
		defaultPropertyList.add(fileSize);
		defaultPropertyList.add(localFileLocation);
		defaultPropertyList.add(localFileOrigin);
		defaultPropertyList.add(playCount);
		defaultPropertyList.add(lastPlayedDate);
		defaultPropertyList.add(lastPlayedPosition);
		defaultPropertyList.add(containerFileType);
		defaultPropertyList.add(audioCodecs);
		defaultPropertyList.add(videoCodecs);
		defaultPropertyList.add(containerBitrate);
		defaultPropertyList.add(audioBitrate);
		defaultPropertyList.add(videoBitrate);
		defaultPropertyList.add(videoProfile);
		defaultPropertyList.add(videoProfileLevel);
		defaultPropertyList.add(videoBFrameLevel);
		defaultPropertyList.add(videoWidth);
		defaultPropertyList.add(videoHeight);
		defaultPropertyList.add(videoFrameRate);
		defaultPropertyList.add(audioProfile);
		defaultPropertyList.add(audioProfileLevel);
		defaultPropertyList.add(audioChannelCount);
		defaultPropertyList.add(audioSampleRate);
		defaultPropertyList.add(audioSampleFormat);
		defaultPropertyList.add(sharedMaster);
		defaultPropertyList.add(PROPERTY_SHARE_STATE);
		defaultPropertyList.add(PROPERTY_FLAGS);
		defaultPropertyList.add(lastItemSharedFromDate);
		defaultPropertyList.add(lastItemSharedToDate);
		defaultPropertyList.add(orientation);
		defaultPropertyList.add(PROPERTY_LOCATION_NAME);
		defaultPropertyList.add(latitude);
		defaultPropertyList.add(longitude);
	}

	// Members
	private VirtualMediaItem virtualItem = null;
	private Serializable extraData;

	private boolean searchDirty = false;
	private boolean externalFlag = false;
	private List<String> tagList = null;
	private Signature signature = null;

	public MediaItem()
	{
	}

	/**
	 * Returns the version of the algorithm which was used for the 
	 * curation of the photo.
	 * 
	 * @return The algorithm version
	 */
	public String getCurationVersion()
	{
		return getValueForStringProperty(curationVersion);
	}

	/**
	 * Returns the faces score of the photo. 
	 * 
	 * @return The faces score
	 * @throws IllegalArgumentException in case of the media item is not a photo
	 */
	public float getFaces()
	{
		if (isPhoto() == false)
		{
			throw new IllegalArgumentException();
		}

		if (isCurated())
		{
			return getValueForFloatProperty(faces);
		}
		else
		{
			return 0f;
		}
	}

	/**
	 * Returns the file name.
	 * 
	 * @return The file name
	 */
	public String getFileName()
	{
		return getValueForStringProperty(fileName);
	}

	/**
	 * Returns the file size.
	 * 
	 * @return The file size
	 */
	public long getFileSize()
	{
		return getValueForLongProperty(fileSize);
	}

	/**
	 * Returns the artist identifier of the media item.
	 * 
	 * @return The artist identifier
	 */
	public String getArtistId()
	{
		return getValueForStringProperty(artistId);
	}

	public List<String> getTagList()
	{
		if (tagList == null)
		{
			tagList = new ArrayList<String>(1);
		}
		return tagList;
	}

	/**
	 * Returns the last played position of the media item.
	 * 
	 * @return The last played position
	 */
	public double getLastPlayedPosition()
	{
		return getValueForDoubleProperty(lastPlayedPosition);
	}

	/**
	 * Returns the latitude that coordinates the location where the media was shot.
	 * @return Media latitude coordinate.
	 */
	public double getLatitude()
	{
		return getValueForDoubleProperty(latitude);
	}

	/**
	 * Indicates the physical location of the resource.
	 * @return The local file location value.
	 */
	public int getLocalFileLocation()
	{
		return getValueForIntProperty(localFileLocation);
	}

	/**
	 * Returns the origin of the media item.
	 * @return The origin bit flags of the media item.
	 */
	public int getLocalFileOrigin()
	{
		return getValueForIntProperty(localFileOrigin);
	}

	/**
	 * Returns the current media item if it is on a local device, else null
	 * @return The current media item or null
	 */
	public MediaItem getOnDevice()
	{
		Device device = getDevice();
		// 0x8403 is the device-type mask this class uses for local devices. It is also used by
		// isOnLocalDevice, isOnlyLocalDevice and fetchPhotoUrl.
		if (device != null && (device.getType() & 0x8403) != 0)
		{
			return this;
		}
		return null;
	}

	public Location getLocation()
	{
		return new Location(this);
	}

	/**
	 * Returns the longitude that coordinates the location where the media was shot.
	 * @return Media longitude coordinate.
	 */
	public double getLongitude()
	{
		return getValueForDoubleProperty(longitude);
	}

	/**
	 * Returns the media type bit field.
	 * @return The media type encoded in four bytes.
	 */
	public int getMediaType()
	{
		return getValueForIntProperty(mediaType);
	}

	/**
	 * Returns the item orientation.
	 * The orientation defines how an image has to be rendered so that displays "up like it was when it was taken".
	 * @return The orientation
	 */
	public int getOrientation()
	{
		return getValueForIntProperty(orientation);
	}

	/**
	 * Returns the media item of which this is a virtual one.
	 * @return the virtual media item or null
	 */
	public VirtualMediaItem getVirtualItem()
	{
		return virtualItem;
	}

	/**
	 * Returns the play count of a media item.
	 *
	 * @return The play count
	 */
	public int getPlayCount()
	{
		return getValueForIntProperty(playCount);
	}

	/**
	 * Returns the playback duration of a media item.
	 * 
	 * @return The playback duration
	 */
	public double getPlaybackDuration()
	{
		return getValueForDoubleProperty(playbackDuration);
	}


	/* (non-Javadoc)
	 * @see com.altarel.IMP.medialibrary.MediaEntity#createNewShareByMeEvent()
	 */
	@Override
	public ShareEvent createNewShareByMeEvent()
	{
		return new GroupSharedToEvent();
	}

	/* (non-Javadoc)
	 * @see com.altarel.IMP.medialibrary.MediaEntity#createNewShareToMeEvent()
	 */
	@Override
	public ShareEvent createNewShareToMeEvent()
	{
		return new GroupSharedFromEvent();
	}

	/**
	 * Returns the sharpness metric of the photo
	 * 
	 * @return The sharpness metric 
	 * @throws IllegalArgumentException in case of the media item is not a photo
	 */
	public float getSharpness()
	{
		if (isPhoto() == false)
		{
			throw new IllegalArgumentException();
		}

		float result = 0f;

		// A sharpness already stored on an uncurated photo, such as an earlier random one, is
		// reused instead of drawing a new one.
		if (isCurated() || hasValueForProperty(sharpness))
		{
			result = getValueForFloatProperty(sharpness);
		}
		else
		{
			// Uncurated photos get a small random sharpness which is stored for later calls
			result = random.nextFloat() * .2f - .1f;
			setValueForFloatProperty(sharpness, result);
		}

		return result;	
	}

	/**
	 * Returns the signature of the photo if it has gone through photo curation
	 * @return the signature object if the photo has gone through curation, or null otherwise
	 * @throws IllegalArgumentException in case of the media item is not a photo
	 */
	public Signature getSignature()
	{
		if (isPhoto() == false)
		{
			throw new IllegalArgumentException();
		}

		Signature result = null;

		if (isCurated())
		{
			try
			{
				if (signature == null)
				{
					signature = SignatureCache.getInstance().load(this);
				}
			}
			catch (Exception e)
			{
				RtLogger.errorWithThrowable("RP-PhotoCuration", "Failed to retreive photo signature! ", e);
				return null;
			}

			result = signature;
		}

		return result;
	}

	/**
	 * Returns the vivacity score of the photo
	 * 
	 * @return The vivacity score
	 * @throws IllegalArgumentException in case of the media item is not a photo
	 */
	public float getVivacity()
	{
		if (isPhoto() == false)
		{
			throw new IllegalArgumentException();
		}

		if (isCurated())
		{
			return getValueForFloatProperty(vivacity);
		}
		else
		{
			return 0f;
		}
	}

	/**
	 * Returns the video bit rate.
	 * 
	 */
	public int getVideoBitrate()
	{
		return getValueForIntProperty(videoBitrate);
	}

	protected final void generateSearchTag()
	{
		String searchTag = getValueForStringProperty(PROPERTY_TITLE_NORMALIZED);

		if (searchTag == null || searchTag.isEmpty())
		{
			String title = IMPUtil.stripAccents(getTitle());
			String locationName = IMPUtil.stripAccents(getLocationName());

			StringBuilder builder = new StringBuilder();
			if (title != null && title.isEmpty() == false)
			{
				builder.append(' ');
				builder.append(title);
			}
			if (locationName != null && locationName.isEmpty() == false)
			{
				builder.append(' ');
				builder.append(locationName);
			}
			Date date = getReleaseDate();
			if (date != null)
			{
				builder.append(' ');
				builder.append(IMPUtil.stripAccents(android.text.format.DateFormat.getLongDateFormat(AppSession.getInstance().getApplicationContext()).format(date)));
			}

			searchTag = builder.toString();
			setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, searchTag);
		}
	}

	public URL getArtworkURL()
	{
		return getValueForURLProperty(artworkUrl);
	}

	@Override
	public String getAugmentedTitle()
	{
		String imgTitle = getTitle();
		Date imgDate = getReleaseDate();
		String dateStr = (imgDate == null)? "" : DateFormats.getInstance().getDateTime().format(imgDate);

		boolean hasTitle = false;
		if (imgTitle != null)
		{
			int imgTitleSize = imgTitle.length();
			// A title made only of ordinary spaces and no-break spaces (char 160) counts as no
			// title, and then only the date string is returned. That string is empty when there is
			// no release date.
			for (int i = 0; i < imgTitleSize; i++)
			{
				switch (imgTitle.charAt(i))
				{
					case ' ':
					case 160:
						break;
					default:
						hasTitle = true;
						break;
				}
				if (hasTitle)
				{
					break;
				}
			}
		}

		if (hasTitle)
		{
			AppSession appSession = AppSession.getInstance();
			Resources resources = appSession.getResources();
			if (ViewUtils.isNotEmpty(dateStr))
			{
				return String.format(resources.getString(R.string.mi_default_format_title), imgTitle, dateStr);
			}
			else // No date, use the short format.
			{
				return String.format(resources.getString(R.string.mi_short_format_title), imgTitle);
			}
		}
		else
		{
			return dateStr;
		}
	}

	@Override
	public Date getLastModificationDate()
	{
		Date modifiedDate = super.getLastModificationDate();
		if (modifiedDate == null)
		{
			return null;
		}
		Date lastPlayed = getLastPlayedDate();
		Date libraryInserationDate = getLibraryManualInsertionDate();
		// Returns whichever of last played date and manual insertion date is later, and the
		// insertion date on a tie. Example: played on the 5th, inserted on the 3rd, gives the 5th;
		// played on the 3rd, inserted on the 3rd, gives the 3rd. The stored modification date is
		// only used to decide whether null is returned.
		return (lastPlayed == null|| (libraryInserationDate != null && !lastPlayed.after(libraryInserationDate)))? 
				libraryInserationDate : lastPlayed;
    }

	/**
	 * Returns the last played date.
	 * @return the last played date
	 */
	public Date getLastPlayedDate()
	{
		return getValueForDateProperty(lastPlayedDate);
	}

	/**
	 * Returns the date corresponding to the library auto import.
	 * @return the date of the insertion in auto import case.
	 */
	public Date getLibraryAutoInsertionDate()
	{
		if (isAutoUploaded())
		{
			return getLibraryInsertionDate();
		}
		return null;
	}

	/**
	 * Returns the date corresponding to the library manual import.
	 * @return the date of the insertion in manual import case.
	 */
	public Date getLibraryManualInsertionDate()
	{
		if (!isAutoUploaded())
		{
			return getLibraryInsertionDate();
		}
		return null;
	}

	@Override
	public String getLocationCity()
	{
		return getValueForStringProperty(PROPERTY_LOCATION_CITY);
	}

	@Override
	public String getLocationCountry()
	{
		return getValueForStringProperty(PROPERTY_LOCATION_COUNTRY);
	}

	@Override
	public String getLocationName()
	{
		return getValueForStringProperty(PROPERTY_LOCATION_NAME);
	}

	@Override
	public String getLocationRegion()
	{
		return getValueForStringProperty(PROPERTY_LOCATION_REGION);
	}

	/* (non-Javadoc)
	 * @see com.altarel.IMP.medialibrary.MediaEntity#getShareDurationLimit()
	 */
	@Override
	public double getShareDurationLimit()
	{
		return 0;
	}

	@Override
	public String getTitle()
	{
		String title = super.getTitle();
		// Never returns null. A missing title becomes "".
		return (title == null) ? "" : title;
	}

	/* (non-Javadoc)
	 * @see com.altarel.IMP.medialibrary.MediaEntity#getValueForProperty(com.altarel.IMP.medialibrary.MediaProperty)
	 */
	@Override
	public Object getValueForProperty(MediaProperty property)
	{
		// Title and modification date go through the overridden getters, so a null title is read
		// as "" and the date uses the derived rule above.
		if(PROPERTY_TITLE.equals(property))
		{
			return getTitle();
		}
		else if(PROPERTY_LAST_MODIFICATION_DATE.equals(property))
		{
			return getLastModificationDate();
		}
		return super.getValueForProperty(property);
	}

	public int getVideoCodecs()
	{
		return getValueForIntProperty(videoCodecs);
	}

	public boolean hasGeoLocation()
	{
		return hasValueForProperty(latitude) && hasValueForProperty(longitude);
	}

	/**
	 * Returns the video height.
	 *
	 * @return The video height
	 */
	public int getVideoHeight()
	{
		return getValueForIntProperty(videoHeight);
	}

	/**
	 * Checks if it is an audio item.
	 * @return true if it is an audio item.
	 */
	@Override
	public boolean isAudio()
	{
		int mediaType = getMediaType();
		// An item counts as audio when any bit in the low byte is set and bit 0x800 is clear.
		// Because 0x800 lies in the 0xff00 range checked by isVideo, an item can be both audio and
		// video.
		return (((mediaType & 0x00FF) != 0) && (mediaType & 0x800) == 0);
	}

	/**
	 * Checks if this media item should be automatically uploaded.
	 * @return true if this media item should be uploaded to the cloud, false otherwise
	 */
	public boolean isAutoUploaded()
	{
		return (getFlags() & 8) != 0;
	}

	/**
	 * Checks if this is a custom media item.
	 * @return true if it is a custom media item.
	 */
	@Override
	final public boolean isCustomAction()
	{
		return (getMediaType() & 0x1000000) != 0;
	}

	/**
	 * Returns whether the item is from external source
	 * @return <code>true</code> if media item is from external source
	 */
	@Override
	public boolean isExternal()
	{
		return externalFlag;
	}

	/**
	 * Checks if this is a photo item.
	 * @return true if it is a photo.
	 */
	@Override
	final public boolean isPhoto()
	{
		return (getMediaType() & 0x10000) != 0;
	}

	@Override
	public boolean isPlayable()
	{
		return isVideo() || isPhoto();
	}

	/**
	 * Checks if this is a video item, shot by Real Times.
	 * @return true if it is a RT video
	 */
	@Override
	final public boolean isRealTimesVideo()
	{
		// Needs a video type bit and the 0x100 bit in the local file origin.
		return  ((getMediaType() & 0xff00) != 0) && ((getLocalFileOrigin() & 0x100) != 0);
	}

	/**
	 * Checks if this is a video item.
	 * @return true if it is a video.
	 */
	@Override
	final public boolean isVideo()
	{
		return (getMediaType() & 0xff00) != 0;
	}

	/**
	 * Returns the video width.
	 *
	 * @return The video width
	 */
	public int getVideoWidth()
	{
		return getValueForIntProperty(videoWidth);
	}

	/**
	 * Method used to validate if the media item has been curated
	 * 
	 * @return True if it is, false if it is not
	 */
	public boolean isCurated()
	{
		return (getFlags() & 0x1000) != 0;
	}

	/**
	 * Checks if the item is on the local device
	 */
	public boolean isOnLocalDevice()
	{
		return (getDeviceTypeMask() & 0x8403) != 0;
	}

	/**
	 * Checks if the item is on the current local device exclusively
	 */
	public boolean isOnlyLocalDevice()
	{
		boolean isOnLocalDevice = (getDeviceTypeMask() & 0x8403) != 0;
		// Any device-type bit outside 0x8403 counts as another device.
		boolean isOnOtherDevice = (getDeviceTypeMask() & ~0x8403) != 0;
		return isOnLocalDevice && !isOnOtherDevice;
	}

	/**
	 * Compares the tag list and the shared from and shared to participants of two media items.
	 *
	 * @param obj an object to be compared
	 * @return true if the contained items are equal
	 */
	@Override
	public boolean mediaEntityContainedItemEqual(Object obj)
	{
		/**
		 * No object to compare with
		 */
		if (obj == null)
		{
			return false;
		}

		/**
		 * Two references to the same object
		 */
		if (obj == this)
		{
			return true;
		}

		/**
		 * Different classes
		 */
		if (((obj instanceof MediaItem) == false))
		{
			return false;
		}

		MediaItem item = (MediaItem)obj;

		/**
		 * MediaItem has some own properties besides MediaEntity
		 */

		// tag list compare
		boolean tagListEqual = comareTwoArrays(this.getTagList(), item.getTagList());
		if (!tagListEqual)
			return false;

		// shared from and shared to participants compare

		return this.comareTwoArrays(this.getSharedFromParticipants(), item.getSharedFromParticipants())
		&&  this.comareTwoArrays(this.getSharedToParticipants(), item.getSharedToParticipants());
	}

	public MediaItemProxy toProxy()
	{
		String identifier = getGlobalPersistentID();
		MediaType ourMediaType = MediaType.VIDEO;
		try
		{
			URL url = new URL(identifier);
			if (url.getScheme().equals("ext"))
			{
				identifier = url.getPath().substring(1);
			}
		}
		catch (Exception e)
		{
			RtLogger.warn("RP-Application", "Error resolving item identifier: " + identifier);
		}

		// Only a media type exactly equal to 0x10000 is treated as a photo here. Any extra bit
		// set, or a non-video type, still maps to VIDEO.
		if (this.getMediaType() == 0x10000)
		{
			ourMediaType = MediaType.PHOTO;
		}

		// The playback duration is in seconds and the proxy expects milliseconds: 12.5 s becomes
		// 12500. Photos always get 0.
		long duration = (ourMediaType == MediaType.VIDEO) ? (long)(this.getPlaybackDuration() * 1000) : 0;
		Uri assetUri = this.getAssetUri();
		Uri thumbUri = null;
		URL url = getArtworkURL();
		if (url != null)
		{
			if ("vzw".equals(url.getScheme()))
				url = VerizonDevice.normalizeUrl(url);
			else
			if ("gendev".equals(url.getScheme()))
				url = GenericRemoteDevice.normalizeUrl(url);			
			thumbUri = Uri.parse(UrlDecoder.decode(url.toString()));
		}

		MediaTypeProxy mediaType = new MediaTypeProxy(ourMediaType);
		CurationInfoProxy curationInfo = null;
		// Reads the curated flag 0x1000 straight from the flags, so the getters below take their
		// curated branches. A missing signature in the cache makes getSignature() return null
		// here.
		if (ourMediaType == MediaType.PHOTO && (this.getFlags() & 0x1000) != 0 && this.getSignature() != null)
		{
			curationInfo = new CurationInfoProxy(
					this.getSignature().toProxy(),
					this.getVivacity(),
					new VideoSegmentScoreProxy[0],
					this.getSharpness(),
					this.getFaces(),
					this.getCurationVersion(),
					false);
		}

		return new MediaItemProxy(
					identifier, 
					this.getTitle(), 
					assetUri, 
					thumbUri,
					this.getReleaseDate(),
					null,
					mediaType,
					curationInfo,
					duration,
					this.getVideoWidth(),
					this.getVideoHeight(),
					extraData
		);
	}

	public Uri getAssetUri()
	{
		Uri assetUri = null;
		URL url = getAssetURL();
		
		if (url != null)
		{
			if ("vzw".equals(url.getScheme()))
				url = VerizonDevice.normalizeUrl(url);
			else
			if ("gendev".equals(url.getScheme()))
				url = GenericRemoteDevice.normalizeUrl(url);
		
			assetUri = Uri.parse(UrlDecoder.decode(url.toString()));
		}
		
		return assetUri;
	}

	public String getArtist()
	{
		return getValueForStringProperty(artist);
	}

	@Override
	public void prepareForSave()
	{
		generateSearchTag();
	}

	public URL getArtistArtworkURL(){
		return getValueForURLProperty(artistArtworkUrl);
	}

	/**
	 * Returns the source application of the media item.
	 * 
	 * @return The source application
	 */
	public String getAssetSource()
	{
		return getValueForStringProperty(assetSource);
	}

	/**
	 * Returns the URL to the media item.
	 * 
	 * @return The media item URL
	 */
	public URL getAssetURL()
	{
		return getValueForURLProperty(assetUrl);
	}

	public void setArtworkURL(URL artUrl){
		setValueForURLProperty(artworkUrl, artUrl);
	}

	public void setLastPlayedDate(Date lastPlayedDate)
	{
		// The date is stored only when doNotMoveBackDate returns non-null for the new date and the
		// lastPlayedDate property.
		if (doNotMoveBackDate(lastPlayedDate, this.lastPlayedDate) != null)
		{
			setValueForDateProperty(this.lastPlayedDate, lastPlayedDate);
		}
	}

	/**
	 * Change the value of getReleaseDate
	 * @param date The new date
	 */
	@Override
	public void setReleaseDate(Date date)
	{
		boolean dateAdded = false;
		// The search flag is reset only when a release date first appears, not when an existing
		// date changes or is cleared.
		if (date != null && this.getReleaseDate() == null)
		{
			dateAdded = true;
		}
		super.setReleaseDate(date);
		if (dateAdded)
		{
			resetSearchFlag();
		}
	}

	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
		resetSearchFlag();
	}

	public int getAudioBitrate()
	{
		return getValueForIntProperty(audioBitrate);
	}

	/**
	 * Returns a bit-field value indicating the audio codecs used in the media item.
	 *
	 * @return  audio codecs
	 */
	public int getAudioCodecs()
	{
		return getValueForIntProperty(audioCodecs);
	}

	@Override
	protected void updatePropertyChanges(MediaProperty changedProperty)
	{
		// Property changes are passed on to the owning virtual item as well.
		super.updatePropertyChanges(changedProperty);
		MediaItem vItem = getVirtualItem();
		if (vItem != null)
		{
			vItem.updatePropertyChanges(changedProperty);
		}
	}

	protected boolean isSearchDirty()
	{
		return searchDirty;
	}

	public long getEstimatedBitrate()
	{
		// The duration is truncated to whole seconds before dividing, so any duration under 1 s
		// returns 0 rather than dividing by zero. Example: 1,000,000 bytes over 10.9 s gives
		// 8,000,000 / 10 = 800,000.
		long duration = (long)getPlaybackDuration();
		return (duration == 0) ? 0 : (getFileSize() * 8)/duration;
	}

	public int getContainerBitrate()
	{
		return getValueForIntProperty(containerBitrate);
	}

	public int getContainerFileType()
	{
		return getValueForIntProperty(containerFileType);
	}

	/**
	 * Return media item release date or inserted date if no release date
	 *
	 * @return the date
	 */
	public Date getReleaseDateOrInsertion()
	{
		Date releaseDate = getReleaseDate();
		return (releaseDate == null) ? getLibraryInsertionDate() : releaseDate;
	}

	/**
	 * Returns this object if the device identifier is equal to the given value, null otherwise.
	 *
	 * @param check the value to check
	 * @return this object if check is equal to the deviceId
	*/
	public MediaItem withDeviceId(String check)
	{
		String deviceId = getDeviceID();
		return (deviceId != null && deviceId.equals(check)) ? this : null;
	}

	/**
	 * Sets the name of the artist.
	 *
	 * @param artistName The name of the artist
	 */
	public void setArtist(String artistName)
	{
		setValueForStringProperty(artist, artistName);
	}

	/**
	 * Sets the source of the asset.
	 * 
	 * @param assetSource The source.
	 * 
	 */
	public void setAssetSource(String assetSource)
	{
		RtLogger.verbose("RP-MediaLibrary", 
				"setAssetSource: " + assetSource);
		
		setValueForStringProperty(MediaItem.assetSource, assetSource);
	}

	/**
	 * Sets the origin of the media file.
	 * 
	 * @param newOrigin The origin bit flags of the media.
	 */
	public void setLocalFileOrigin(int newOrigin)
	{
		RtLogger.verbose("RP-MediaLibrary", 
				"setLocalFileOrigin: " + newOrigin);
		
		setValueForIntProperty(localFileOrigin, newOrigin);
	}

	/**
	 * Sets the media type
	 *
	 * @param type The media type bit field
	 */
	public void setMediaType(int type)
	{
		setValueForIntProperty(mediaType, type);
	}

	/**
	 * Sets the item orientation. The orientation defines how an image has to be rendered so that displays "up like it was when it was taken".
	 *
	 * @param orientation The orientation
	 */
	public void setOrientation(int orientation)
	{
		setValueForIntProperty(MediaItem.orientation, orientation);
	}

	/**
	 * Sets the play count of the media item.
	 *
	 * @param playCount The play count
	 */
	public void setPlayCount(int playCount)
	{
		setValueForIntProperty(MediaItem.playCount, playCount);
	}

	public void setVideoCodecs(int videoCodecs){
		setValueForIntProperty(MediaItem.videoCodecs, videoCodecs);
	}

	/**
	 * Sets the video height.
	 * 
	 * @param height The video height
	 */
	public void setVideoHeight(int height)
	{
		setValueForIntProperty(videoHeight, height);
	}
	
	private void setCurationVersion(String result)
	{
		setValueForStringProperty(curationVersion, result);		
	}

	public void setAudioBitrate(int abitrate){
		setValueForIntProperty(audioBitrate, abitrate);
	}

	public void setLocationRegion(String value)
	{
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_REGION, value);
	}

	/**
	 * Sets the video width.
	 * 
	 * @param width The video width
	 */
	public void setVideoWidth(int width)
	{
		setValueForIntProperty(videoWidth, width);
	}

	/**
	 *  Sets the URL to the media item. 
	 */
	public void setAssetURL(URL assetUrl)
	{
		setValueForURLProperty(MediaItem.assetUrl, assetUrl);
	}

	public void setLatitude(double locationLatitude)
	{
		setValueForDoubleProperty(MediaItem.latitude, locationLatitude);
	}

	public void setAudioCodecs(int acodecs){
		setValueForIntProperty(audioCodecs, acodecs);
	}

	public void setLocationCountry(String value)
	{
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_COUNTRY, value);
	}

	private void setSharpness(float sharpness)
	{
		setValueForFloatProperty(MediaItem.sharpness, sharpness);
	}

	/**
	 * @param fileSize file size in bytes.
	 */
	public void setFileSize(long fileSize)
	{
		RtLogger.verbose("RP-MediaLibrary", 
				"setFileSize: " + fileSize);
		
		setValueForLongProperty(MediaItem.fileSize, fileSize);
	}

	/**
	 * Sets the geographical coordinate of the location where the media was shot.
	 * 
	 * @param locationLongitude The longitude coordinate.
	 */
	public void setLongitude(double locationLongitude)
	{
		setValueForDoubleProperty(longitude, locationLongitude);
	}

	/**
	 * Sets the media file physical location.
	 * @param newLocation The new media file location.
	 */
	public void setLocalFileLocation(int newLocation)
	{
		setValueForIntProperty(localFileLocation, newLocation);
	}

	private void setVivacity(float vivacity)
	{
		setValueForFloatProperty(MediaItem.vivacity, vivacity);
	}

	public void setLocationCity(String value)
	{
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_CITY, value);
	}

	public MediaItem(PropertyMap propertyMap, boolean copy)
	{
		super(propertyMap, copy);
	}

	/**
	 * Sets the last position in view on the timeline.
	 * 
	 * @param playbackPosition The last position in view on the timeline
	 */
	public void setLastPlayedPosition(double playbackPosition)
	{
		setValueForDoubleProperty(MediaItem.lastPlayedPosition, playbackPosition);
	}

	/**
	 * Sets the playback duration.
	 * 
	 * @param duration The playback duration
	 */
	public void setPlaybackDuration(double duration)
	{
		setValueForDoubleProperty(MediaItem.playbackDuration, duration);
	}

	public void copyLocationFrom(MediaItem item, boolean copyCoordinates)
	{
		setLocationName(item.getLocationName());
		setLocationCity(item.getLocationCity());
		setLocationRegion(item.getLocationRegion());
		setLocationCountry(item.getLocationCountry());
		if (copyCoordinates)
		{
			setLatitude(item.getLatitude());
			setLongitude(item.getLongitude());
		}
	}

	/**
	 * Sets the file name.
	 * 
	 * @param fileName The file name.
	 * 
	 */
	public void setFileName(String fileName)
	{
		RtLogger.verbose("RP-MediaLibrary",
				"setFileName: " + fileName);
		
		setValueForStringProperty(MediaItem.fileName, fileName);
	}

	/**
	 * Sets the artist identifier.
	 * 
	 * @param artistId The artist identifier
	 */
	public void setArtistId(String artistId)
	{
		setValueForStringProperty(MediaItem.artistId, artistId);
	}

	public void setContainerFileType(int containerTYpe){
		setValueForIntProperty(MediaItem.containerFileType, containerTYpe);
	}

	public void setAudioProfile(int audioProfile){
		setValueForIntProperty(MediaItem.audioProfile, audioProfile);
	}

	public MediaItem(long objectId, boolean isFault, 
			PropertyMap values, PropertySet prefetchedProperties)
	{
		super(objectId, isFault, values, prefetchedProperties);
	}

	public void copyLocationFrom(Location location, boolean copyCoordinates)
	{
		setLocationName(location.getLocationName());
		setLocationCity(location.getLocationCity());
		setLocationRegion(location.getLocationRegion());
		setLocationCountry(location.getLocationCountry());
		if (copyCoordinates)
		{
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
		}
	}

	public void setTagList(List<String> tagList)
	{
		this.tagList = tagList;
	}

	/**
	 * Returns this media entity if it is on a device with the desired
	 * device type mask. If it is a virtual item, the list of child items is searched for the selected mask.
	 * @param deviceTypeMask the device type mask
	 * @return the media item or null if not found
	 */
	public MediaItem findOnDevice(int deviceTypeMask)
	{
		MediaItem result;
		// A virtual item returns the first child whose device type matches the mask, in getItems()
		// order. Every child, and a non-virtual item, must have a device, because getDevice() is
		// dereferenced without a check.
		if (this instanceof VirtualMediaItem)
		{
			result = null;
			for (MediaItem item: ((VirtualMediaItem)this).getItems())
			{
				if ((item.getDevice().getType() & deviceTypeMask) != 0)
				{
					result = item;
					break;
				}
			}
		}
		else
		{
			Device device = getDevice();
			result = ((deviceTypeMask & device.getType()) != 0) ? this : null;
		}
		RtLogger.info("RP-ChromeCast","Resolved: "+(result != null ? result.getTitle() : null));
		return result;

	}

	/**
	 * Resolves a URL that represents the photo, scaled to the given dimensions where the device does it.
	 * @param deviceTypeMask the device to retrieve the url from
	 * @param maxWidth the maximum width
	 * @param maxHeight the maximum height
	 * @param callback the callback to collect the media URL on
	 */
	public void fetchPhotoUrl(final int deviceTypeMask, final int maxWidth, final int maxHeight, final ResolveCallback callback)
	{
		final URL url = getAssetURL();
		// Without an asset URL, or when the item is not a photo, the callback gets an
		// IllegalArgumentException and nothing else runs.
		if (url == null || (!isPhoto()))
		{
			callback.onResult(this, null, new IllegalArgumentException());
			return;
		}

		final MediaItem item = findOnDevice(deviceTypeMask);
		if (item == null)
		{
			callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by "+deviceTypeMask));
			return;
		}

		Device localDevice = item.getDevice();
		// When the item's device is available, is not the type-8 device and the type-8 device
		// reports the asset URL as remote, that device does the upload; otherwise the item's own
		// device does. findDeviceByFlags(8) is called twice, so it must return a device whenever
		// this branch is reached.
		Device defaultDevice = localDevice.isAvailable() && localDevice.getType() != 8 &&
				DeviceManager.getInstance().findDeviceByFlags(8).isRemoteUrl(url) ?
				DeviceManager.getInstance().findDeviceByFlags(8) : localDevice;
		// Items whose device type mask hits 0x8403 already hold a usable asset URL, so it is
		// handed back at once with no upload request and the size limits are not used.
		if ((item.getDeviceTypeMask() & 0x8403) != 0)
		{
			ResolvedUrl resolvedUrl = new ResolvedUrl();
			resolvedUrl.setUrl(url);
			callback.onResult(item, resolvedUrl, null);
		}
		else if ((item.getDeviceTypeMask() & 0x80) != 0)
		{
			defaultDevice.resolveItem(item, -1, null, false,
					new Device.MetadataCallback()
					{
						@Override
						public void onResult(Device d, HashMap<MediaProperty, Object> props, boolean hasProgress, Exception error)
						{
							if (error != null || props == null)
							{
								callback.onResult(item, null, error);
								return;
							}
							ResolvedUrl resolvedUrl = new ResolvedUrl();
							resolvedUrl.setUrl((URL)props.get(MediaItem.assetUrl));
							callback.onResult(item, resolvedUrl, null);
						}
					});
		}
		else
		{
			HashMap<MediaProperty, Object> map = new HashMap<MediaProperty, Object>();
			map.put(MediaItem.videoWidth, maxWidth);
			map.put(MediaItem.videoHeight, maxHeight);
			// The requested width and height go to the device through the videoWidth and
			// videoHeight properties of the map. A failed request passes its error on with a null
			// resolved URL.
			defaultDevice.resolveItem(item, 33795, map, false,
					new Device.MetadataCallback()
					{
						@Override
						public void onResult(Device d, HashMap<MediaProperty, Object> props, boolean hasProgress, Exception error)
						{
							if (error == null)
							{
								// Fall back to the asset URL when the device provides none
                                URL tUrl = (props != null) ? (URL)props.get(MediaItem.assetUrl) : null;
								ResolvedUrl resolvedUrl = new ResolvedUrl();
								resolvedUrl.setUrl((tUrl == null) ? url : tUrl);
								callback.onResult(item, resolvedUrl, null);
							}
							else
							{
								callback.onResult(item, null, error);
							}
						}
					});
		}
	}

	/**
	 * Resolves the actual media URL
	 * @param deviceTypeMask the device types that the media rendering must be located on
	 * @param callback the callback that is executed when the progress is made
	 */
	public void fetchMediaUrl(final int deviceTypeMask, final ResolveCallback callback)
	{
		final MediaItem item = findOnDevice(deviceTypeMask);
		if (item == null)
		{
			callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by "+deviceTypeMask));
			return;
		}

		Device device = item.getDevice();
		// The download is requested for the matching item found above, and results are
		// reported against this item. A failed download gives no props; its error is passed on.
		device.downloadItem(item, -1, false, new Device.ProgressCallback()
		{
			@Override
			public void onProgress(Device d, HashMap<MediaProperty, Object> props, boolean complete, int downloadCount, Exception error)
			{
				ResolvedUrl url = new ResolvedUrl();
				url.setResultCode(downloadCount);
				url.setUrl((props != null) ? (URL)props.get(MediaItem.assetUrl) : null);
				callback.onResult(MediaItem.this, url, error);
			}
		});
	}

	/**
	 * Sets the virtual item of which this is a part.
	 * @param virtualItem the virtual item of which this is a part
	 */
	protected void setVirtualItem(VirtualMediaItem virtualItem)
	{
		this.virtualItem = virtualItem;
	}

	protected void setSearchDirty(boolean searchDirty)
	{
		this.searchDirty = searchDirty;
	}

	/**
	 * applyCurationInfo: This method is an interface between the curation module and the media library.
	 * It saves the curation information to the items attributes and artifacts.
	 * @param results The output of the curation module.
	 * @throws IllegalArgumentException in case of the media item is not a photo
	 */
	public void applyCurationInfo(TrackInfo results)
	{
		if (isPhoto() == false)
		{
			throw new IllegalArgumentException();
		}

		int flags = getFlags();

		if (results.hasFaces())
		{
			// Sets the 0x20000 flag when the result has faces.
			flags |= 0x20000;
		}

		// Mark the item as curated
		flags |= 0x1000;

		setFlags(flags);

		// Set the variables
		setSharpness(results.getSharpness());
		setVivacity(results.getVivacity());
		setFaces(results.getFaces());
		// Saving the signature only logs on failure, so the item is still flagged as curated.
		// getSignature() will then return null.
		saveSignature(results.getSignature());
		setCurationVersion(results.getVersion());
	}

	private void setFaces(float faces)
	{
		setValueForFloatProperty(MediaItem.faces, faces);
	}

	/**
	 * Method used to save the signature of the photo.
	 * 
	 * @param results The signature to save
	 */
	private void saveSignature(Signature results)
	{
		// Save the signature
		try
		{
			SignatureCache.getInstance().save(this, results);
		}
		catch (Exception e)
		{
			RtLogger.errorWithThrowable("RP-PhotoCuration", "There was a problem with saving the signature", e);
		}
	}

	public void setDateTaken(Date date){
		if (doNotMoveBackDate(date, MediaItem.dateTaken) != null)
		{
			setValueForDateProperty(MediaItem.dateTaken, date);
		}
	}

	public static MediaItem fromProxy(MediaItemProxy proxy)
	{
		URL assetUrl = parseUri(proxy.getAssetUri());
		if (assetUrl == null)
			return null;

		MediaItem mediaItem;
		URL thumbnailUrl = parseUri(proxy.getThumbnailUri());

		mediaItem = new MediaItem();

		String newPersistentId = new URL("ext", assetUrl.getScheme(), proxy.getIdentifier()).toString();
		mediaItem.setPersistentID(newPersistentId);

		// A width of 0 is taken to mean the proxy carries no size, so the height is not copied
		// either.
		if (proxy.getWidth() != 0)
		{
			mediaItem.setVideoWidth(proxy.getWidth());
			mediaItem.setVideoHeight(proxy.getHeight());
		}

		boolean isFileScheme = assetUrl.getScheme().equals("file");

		if ("content".equals(assetUrl.getScheme()))
		{
			mediaItem.setAssetURL(assetUrl);
			mediaItem.setArtworkURL(thumbnailUrl);
			if (proxy.getMediaType().getValue() == MediaType.PHOTO)
			{
				mediaItem.setMediaType(0x10000);
			}
			else if (proxy.getMediaType().getValue() == MediaType.VIDEO)
			{
				mediaItem.setMediaType(0x8000);
			}
		}
		else if (!isFileScheme)
		{
			AppConfigProvider.getAppConfig().applyExternalUrls(mediaItem, assetUrl, thumbnailUrl);
			if (proxy.getMediaType().getValue() == MediaType.PHOTO)
			{
				mediaItem.setMediaType(0x10000);
			}
			else if (proxy.getMediaType().getValue() == MediaType.VIDEO)
			{
				mediaItem.setMediaType(0x8000);
			}
		}
		else
		{
			// File URLs replace the blank item with one built from the file path, so the width and
			// height set above are thrown away. A null from the factory makes this method return
			// null.
			mediaItem = MediaItemFactory.fromPathWithId(assetUrl.getPath(), null, newPersistentId);
			if (mediaItem == null)
				return null;
		}

		mediaItem.setGlobalPersistentID(newPersistentId);
		mediaItem.setTitle(proxy.getTitle());
		mediaItem.setReleaseDate(proxy.getCreationDate());
		// The proxy gives milliseconds and the item stores seconds, so 12500 ms becomes 12.5.
		mediaItem.setPlaybackDuration(proxy.getDuration() / 1000.0);

		if (proxy.getMediaType().getValue() == MediaType.PHOTO && proxy.getCurationInfo() != null)
		{
			CurationInfoProxy curationInfo = proxy.getCurationInfo();
			mediaItem.setVivacity(curationInfo.getScore());
			mediaItem.setSharpness(curationInfo.getSharpness());
			mediaItem.setFaces(curationInfo.getFacesScore());
			mediaItem.saveSignature(Signature.fromProxy(curationInfo.getSignature()));
			mediaItem.setCurationVersion(curationInfo.getVersion());

			int flags = mediaItem.getFlags();
			flags |= 0x1000;
			mediaItem.setFlags(flags);
		}

		mediaItem.extraData = proxy.getCustomData();

		return mediaItem;
	}

	private static URL parseUri(Uri uri)
	{
		URL url = null;
		// A null Uri, or one that fails to parse, gives null, and fromProxy returns null when that
		// happens to the asset URI.
		if (uri != null)
		{
			try
			{
				url = new URL(uri.toString());
			}
			catch (IllegalArgumentException e)
			{
				RtLogger.error("RP-MediaLibrary", "SDK media item assetUri cannot be parsed to URL: " + uri.toString());
			}
		}

		return url;
	}

	/**
	 * Result object used with the progress callback
	 */
	public static class ResolvedUrl
	{
		private URL url = null;

		public URL getUrl()
		{
			return url;
		}

		public void setUrl(URL url)
		{
			this.url = url;
		}

		public void setResultCode(int resultCode)
		{

		}
	}

	public interface ResolveCallback
	{
		/**
		 * The overall progress of the action
		 * @param item the item for which the progress is made
		 * @param resolvedUrl the resolved URL
		 * @param error optional error that was determined during the progress execution.
		 */
		void onResult(MediaItem item, ResolvedUrl resolvedUrl, Exception error);
	}

}
