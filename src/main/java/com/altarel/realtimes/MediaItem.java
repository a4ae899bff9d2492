package com.altarel.realtimes;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.LocationProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Represents a Media item such as a photo or a video.
 */
public class MediaItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private MediaType mMediaType;
    private String mTitle;
    private String mIdentifier;

    private Uri mAssetUri;
    private Uri mThumbnailUri;

    private Location mLocation;

    private Date mCreationDate;

    private CurationInfo mCurationInfo;

    private long mDuration;

    private int width;
    private int height;

    private CustomData customData;

    /**
     * Constructs a MediaItem of the specified type and with the given
     * identifier.
     * 
     * @param mediaType
     *            Type of Media item, non <code>null</code>.
     * @param identifier
     *            identifier for this media item, non <code>null</code>.
     * 
     * @throws java.lang.IllegalArgumentException
     *             if the identifier is empty
     */
    public MediaItem(MediaType mediaType, String identifier) {
        // A null media type is not rejected here; toProxy would throw later for such an item.
        if (identifier == null || identifier.length() == 0) {
            throw new java.lang.IllegalArgumentException(
                    "Identifier can not be null or empty");
        }
        mMediaType = mediaType;
        mIdentifier = identifier;
    }

    public MediaItem(MediaType mediaType, String identifier, CustomData customData) {
        this(mediaType, identifier);
        this.customData = customData;
    }

    /**
     * Copy constructor. The identifier and media type are copied from the source. The creation
     * date must be non-null.
     */
    MediaItem(MediaItem mediaItem) {
        mIdentifier = mediaItem.getIdentifier();
        mMediaType = mediaItem.getMediaType();
        mTitle = mediaItem.getTitle();
        mAssetUri = mediaItem.getAssetUri();
        // The date is copied deeply; location, curation info and custom data are shared with the
        // source.
        mCreationDate = new Date(mediaItem.getCreationDate().getTime());
        mCurationInfo = mediaItem.getCurationInfo();
        mDuration = mediaItem.getDuration();
        mLocation = mediaItem.getLocation();
        mThumbnailUri = mediaItem.getThumbnailUri();
        width = mediaItem.getWidth();
        height = mediaItem.getHeight();
        this.customData = mediaItem.getCustomData();
    }

    /** 
     * Default constructor
     */
    private MediaItem() {
    }

    /**
     * ObjectInputStream readObject() override.
     * 
     * @param aInputStream Input source to read object from.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
    {
        // Serialized form is the proxy alone; default field serialization is not used. It must
        // stay in step with writeObject.
        MediaItemProxy mediaItemProxy = (MediaItemProxy)aInputStream.readObject();
        copyFromProxy(this, mediaItemProxy);

    }

    /**
     * ObjectOutputStream writeObject() override.
     * 
     * @param aOutputStream Output stream to write object to.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException
    {
        // Writes only the proxy, so any field not carried by MediaItemProxy is lost in
        // serialization.
        aOutputStream.writeObject(toProxy());

    }

    /**
     * Return the place name associated with the media item's location
     * 
     * @return Name of the place if location is set, null otherwise.
     */
    String getPlaceName() {
        Location location = getLocation();
        return (location != null) ? location.getPlacename() : null;
    }

    boolean hasGeoLocation() {
        Location location = getLocation();
        return (location != null) ? location.hasGeoLocation() : false;
    }

    /**
     * Equality is whether or not the ID's match.  Check will not contain GPS/Title info - id's will.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem)object;
            // Identity is the identifier alone, matching hashCode. The argument's identifier must
            // be non-null.
            return mediaItem.getIdentifier().equals(mIdentifier);
        }
        return false;
    }

    /**
     * @return the mAssetUri
     */
    public Uri getAssetUri() {
        return mAssetUri;
    }

    /**
     * @return the mCreationDate
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * @return the mCurationInfo
     */
    public CurationInfo getCurationInfo() {
        return mCurationInfo;
    }

    /**
     * @return the custom data
     */
    public CustomData getCustomData() {
        return customData;
    }

    /**
     * @return the mDuration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Get height for this item
     * 
     * @return Pixel height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get this media item's identifier.
     * 
     * @return Identifier. Never null.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * @return the mLocation
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Get type of this Media item
     * 
     * @return mMediaType
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * @return the mThumbnailUri
     */
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Get title for this item.
     * 
     * @return Title. Possibly null.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get width for this item
     * 
     * @return Pixel width
     */
    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Throws for items whose identifier is null.
        return mIdentifier.hashCode();
    }

    /**
     * Check whether this media item has been analyzed for curation
     * 
     * @return True if media has been analyzed, false otherwise
     */
    public boolean isAnalysed() {
        return mCurationInfo != null;
    }

    /**
     * @param mAssetUri the mAssetUri to set
     */
    public void setAssetUri(Uri mAssetUri) {
        this.mAssetUri = mAssetUri;
    }

    /**
     * @param mCreationDate the mCreationDate to set
     */
    public void setCreationDate(Date mCreationDate) {
        this.mCreationDate = mCreationDate;
    }

    /**
     * @param mCurationInfo the mCurationInfo to set
     */
    public void setCurationInfo(CurationInfo mCurationInfo) {
        this.mCurationInfo = mCurationInfo;
    }

    /**
     * @param customData the customData to set
     */
    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    /**
     * Set duration for this item.
     * 
     * @param duration
     *            Duration in milliseconds, >= 0.
     * @throw IllegalArgumentException if duration is invalid for the type of
     *        MediaItem
     */
    public void setDuration(long duration) {
        if (duration < 0) {
            throw new java.lang.IllegalArgumentException(
                    "Duration has to be positive");
        } else if (mMediaType == MediaType.PHOTO && duration != 0) {
            throw new java.lang.IllegalArgumentException(
                    "Duration of PHOTO MediaItems is always 0");
        }
        mDuration = duration;
    }

    /**
     * Set height for this item
     * 
     * @param height
     *            Pixel height, >= 0.
     * @throws java.lang.IllegalArgumentException
     *             if height is negative
     */
    public void setHeight(int height) {
        if (height < 0) {
            throw new java.lang.IllegalArgumentException(
                    "height has to be positive");
        }
        this.height = height;
    }

    /**
     * @param mLocation the mLocation to set
     */
    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * @param mThumbnailUri the mThumbnailUri to set
     */
    public void setThumbnailUri(Uri mThumbnailUri) {
        this.mThumbnailUri = mThumbnailUri;
    }

    /**
     * Set title for this media item.
     * 
     * @param title
     *            New title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set width for this item
     * 
     * @param width
     *            Pixel width, >= 0
     * @throws java.lang.IllegalArgumentException
     *             if width is negative
     */
    public void setWidth(int width) {
        if (width < 0) {
            throw new java.lang.IllegalArgumentException(
                    "Width has to be positive");
        }
        this.width = width;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MediaItem(" + mIdentifier + ") = {\n");
        builder.append("   type = " + mMediaType + ";\n");
        builder.append("   title = \"" + mTitle + "\";\n");
        builder.append("   assetUri = \"" + mAssetUri + "\";\n");
        builder.append("   thumbnailUri = \"" + mThumbnailUri + "\";\n");
        builder.append("   creationDate = " + mCreationDate + ";\n");
        builder.append("   duration = " + Long.toString(mDuration) + "ms;\n");
        builder.append("   size = (" + width + ", " + height + " );\n");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Helper conversion to proxy object
     * 
     * @return Proxy holding this item's state
     * 
     * @hide
     */
    MediaItemProxy toProxy() {
        LocationProxy locationProxy = (mLocation == null) ? null : mLocation.toProxy();
        CurationInfoProxy curationInfoProxy = (mCurationInfo != null) ? mCurationInfo.toProxy() : null;
        // mMediaType must be non-null here.
        return new MediaItemProxy(mIdentifier, mTitle, mAssetUri, mThumbnailUri,
                mCreationDate, locationProxy, mMediaType.toProxy(),
                curationInfoProxy, mDuration, width, height, customData);
    }

    /**
     * Helper conversion from proxy object
     * 
     * @param mediaItemProxy Object containing object state
     * @return New media item holding the proxy's state
     * 
     * @hide
     */
    static MediaItem fromProxy(MediaItemProxy mediaItemProxy) {
        // Uses the private constructor, so the non-empty identifier check is bypassed; the proxy
        // is trusted to supply an identifier.
        MediaItem m = new MediaItem();
        copyFromProxy(m, mediaItemProxy);
        return m;
    }

    /**
     * Copies the state held by the proxy into the given media item.
     * 
     * @param self Media item to fill
     * @param mediaItemProxy Object containing object state
     */
    private static void copyFromProxy(MediaItem self, MediaItemProxy mediaItemProxy) {
        self.mIdentifier = mediaItemProxy.getIdentifier();
        // The proxy's media type must be non-null.
        self.mMediaType = mediaItemProxy.getMediaType().getValue();
        self.mTitle = mediaItemProxy.getTitle();
        self.mAssetUri = mediaItemProxy.getAssetUri();

        self.mCreationDate = mediaItemProxy.getCreationDate();
        self.mCurationInfo = CurationInfo.fromProxy(mediaItemProxy.getCurationInfo());

        self.mDuration = mediaItemProxy.getDuration();
        self.mLocation = Location.fromProxy(mediaItemProxy.getLocation());

        self.mThumbnailUri = mediaItemProxy.getThumbnailUri();
        self.width = mediaItemProxy.getWidth();
        self.height = mediaItemProxy.getHeight();
        // Throws ClassCastException if the proxy holds a non-CustomData object.
        self.customData = (CustomData) mediaItemProxy.getCustomData();
    }
}
