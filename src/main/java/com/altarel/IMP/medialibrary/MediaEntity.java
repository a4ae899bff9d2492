package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MediaEntity is the base class for the media hierarchy, including mediaItems and groups.
 */
public abstract class MediaEntity extends MediaEntity2 {
    private static final String TAG = "RP-MediaLibrary";

    // Flag characters for search string
    public static final char SEARCH_STRING_KEYWORD_SEPARATOR = ' ';

    // MediaProperty definitions
    public static final MediaProperty PROPERTY_GLOBAL_PERSISTENT_ID = new MediaProperty("GLOBALPERSISTENTID", 4L);
    public static final MediaProperty PROPERTY_PERSISTENT_ID = new MediaProperty("PERSISTENTID", 8L);
    public static final MediaProperty PROPERTY_TITLE = new MediaProperty("TITLE", 16L);
    public static final MediaProperty PROPERTY_DEVICE_ID = new MediaProperty("DEVICEID", 32L);
    public static final MediaProperty PROPERTY_LAST_MODIFICATION_DATE = new MediaProperty("LASTMODIFICATIONDATE", 64L);
    public static final MediaProperty PROPERTY_LIBRARY_INSERTION_DATE = new MediaProperty("LIBRARYINSERTIONDATE", 128L);
    public static final MediaProperty PROPERTY_DESCRIPTION = new MediaProperty("DESCRIPTION", 256L);
    public static final MediaProperty PROPERTY_SHARE_STATE = new MediaProperty("SHARESTATE", 512L);
    public static final MediaProperty PROPERTY_FLAGS = new MediaProperty("FLAGS", 1024L);

    public static final MediaProperty PROPERTY_TITLE_NORMALIZED = new MediaProperty("TITLE_NORMALIZED", 1L);
    public static final MediaProperty PROPERTY_LOCATION_NAME = new MediaProperty("LOCATION_NAME", 2048L);

    public static final MediaProperty PROPERTY_LOCATION_CITY = new MediaProperty("CITY", 1L);
    public static final MediaProperty PROPERTY_LOCATION_REGION = new MediaProperty("REGION", 1L);
    public static final MediaProperty PROPERTY_LOCATION_COUNTRY =new MediaProperty("COUNTRY", 1L);

    public static final MediaProperty PROPERTY_RELEASE_DATE = new MediaProperty("RELEASEDATE", 4096L);
    public static final MediaProperty PROPERTY_OWNERID = new MediaProperty("OWNERID", 2L);

    public MediaEntity() {
        this(null, true);
    }

    public MediaEntity(PropertyMap propertyMap) {
        this(propertyMap, true);
    }

    public MediaEntity(PropertyMap propertyMap, boolean copy) {
        super(propertyMap, copy);
    }

    public MediaEntity(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }

    /**
     * Subclasses must implement this for creating a share event entity for a share sent from this device.
     *
     * @return a share event entity representing a share sent from this device for this media entity.
     */
    public abstract ShareEvent createNewShareByMeEvent();

    /**
     * Subclasses must implement this for creating a share event entity for a share received to this device.
     *
     * @return a share event entity representing a share received to this device for this media entity.
     */
    public abstract ShareEvent createNewShareToMeEvent();

    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for SHARE_STATE
    //-----------------------------------------------------------------------------------------------------------//
    public static final int SHARE_STATE_UNKNOWN = 0;
    public static final int SHARE_STATE_MINE = 1 << 0; // determines if the entity came from me
    public static final int SHARE_STATE_BY_ME = 1 << 1; // determines if the entity was sent by me
    public static final int SHARE_STATE_TO_ME = 1 << 2; // determines if the entity was sent to me
    public static final int SHARE_STATE_TO_ME_AS_ROOT = 1 << 3; // sent to me as a root entity
    public static final int SHARE_STATE_PUBLIC = 1 << 4; // publicly shared
    /**
     * 255 covers all the defined state bits, along with three unused higher bits.
     */
    public static final int SHARE_STATE_ANY = 255; // match any share state

    /**
     * Returns the share state and direction for the media entity. The share state may have the
     * following bitwise values:
     * <ul>
     * <li> 0 (zero) or SHARE_STATE_UNKNOWN
     * <li> SHARE_STATE_MINE
     * <li> SHARE_STATE_BY_ME
     * <li> SHARE_STATE_TO_ME
     * <li> SHARE_STATE_TO_ME_AS_ROOT
     * </ul>
     *
     * @return The integer bitwise share state value of media entity.
     */
    public int getShareState() {
        return getValueForIntProperty(PROPERTY_SHARE_STATE);
    }

    /**
     * Sets the share state and direction for the media entity. The share state may have the
     * following bitwise values:
     * <ul>
     * <li> 0 (zero) or SHARE_STATE_UNKNOWN
     * <li> SHARE_STATE_MINE
     * <li> SHARE_STATE_BY_ME
     * <li> SHARE_STATE_TO_ME
     * <li> SHARE_STATE_TO_ME_AS_ROOT
     * </ul>
     *
     * @param shareState An integer bitwise share state value of media entity.
     */
    public void setShareState(int shareState) {
        setValueForIntProperty(PROPERTY_SHARE_STATE, shareState);
    }


    /**
     * Returns The list of participants with whom the MediaEntity has been shared.
     *
     * @see ShareParticipant
     */
    public List<ShareParticipant> getSharedToParticipants() {
        // The list is created on first use, so this getter never returns null unless a setter has
        // stored null.
        if (mSharedToParticipant == null) {
            mSharedToParticipant = new ArrayList<ShareParticipant>(1);
        }

        return mSharedToParticipant;
    }

    /**
     * Sets the list of participants with whom the MediaEntity has been shared.
     *
     * @see ShareParticipant
     */
    public void setSharedToParticipants(List<ShareParticipant> toParticipants) {
        // The given list is stored as is, not copied, so later changes the caller makes to it show
        // through here.
        mSharedToParticipant = toParticipants;
    }

    /**
     * Returns The list of participants with who shared the MediaEntity.
     *
     * @see ShareParticipant
     */
    public List<ShareParticipant> getSharedFromParticipants() {
        if (mSharedFromParticipant == null) {
            mSharedFromParticipant = new ArrayList<ShareParticipant>(1);
        }

        return mSharedFromParticipant;
    }

    /**
     * Sets the list of participants with who shared the MediaEntity.
     *
     * @see ShareParticipant
     */
    public void setSharedFromParticipants(List<ShareParticipant> fromParticipants) {
        mSharedFromParticipant = fromParticipants;
    }

    /**
     * Returns the share date of the conversation event, if any.
     *
     * @return The share date, or null if there is no conversation event.
     */
    public Date getShareDate() {
        ShareEvent event = getConversationEvent();
        return (event != null) ? event.getShareDate() : null;
    }

    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for OWNERID
    //-----------------------------------------------------------------------------------------------------------//
    private List<ShareParticipant> mSharedToParticipant = null;
    private List<ShareParticipant> mSharedFromParticipant = null;
    /**
     * This method gets the owner identifier (ID) of the media entity.
     *
     * @return The owner ID.
     */
    public String getOwnerID() {
        return getValueForStringProperty(PROPERTY_OWNERID);
    }

    /**
     * This method sets the owner identifier (ID) of the media entity.
     *
     * @param ownerID
     *            The owner ID.
     */
    public void setOwnerID(String ownerID) {
        setValueForStringProperty(PROPERTY_OWNERID, ownerID);
    }
    

    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for DESCRIPTION
    //-----------------------------------------------------------------------------------------------------------//
    /**
     * This method gets the description for the generic media entity object.
     *
     * @return The description of this object.
     */
    public String getDescription() {
        return getValueForStringProperty(PROPERTY_DESCRIPTION);
    }

    /**
     * This method sets the description for generic media entity object.
     *
     * @param description
     *            The description of this object.
     */
    public void setDescription(String description) {
        setValueForStringProperty(PROPERTY_DESCRIPTION, description);
    }

    /**
     * This method gets the type mask of the device of this media entity.
     *
     * @return Bitmapped device types, or 0 if there is no device.
     */
    public int getDeviceTypeMask() {
        Device device = getDevice();
        return (device != null) ? device.getType() : 0;
    }

    //-----------------------------------------------------------------------------------------------------------//
    // Methods for LocationName
    //-----------------------------------------------------------------------------------------------------------//
    /**
     * This method sets the name of the location where the media item was taken.
     *
     * @param name
     *            The name of the location where the media item was taken.
     * @see getLocationName
     */
    public void setLocationName(String name) {
        setValueForStringProperty(PROPERTY_LOCATION_NAME, name);

        // invalidate the normalized search field
        resetSearchFlag();
    }


    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for Flags
    //-----------------------------------------------------------------------------------------------------------//
    /**
     * Flag bits of a media entity. You can compute the flags value by ORing these flags together.
     */
    public static final int FLAGS_WAS_AUTO_INSERTED = 0x0008;
    public static final int FLAGS_AUTO_GENERATED_DATE_TITLE = 0x0040;
    public static final int FLAGS_AUTO_GENERATED_LOCATION_TITLE = 0x0080;
    /**
     * This equals FLAGS_AUTO_GENERATED_DATE_TITLE | FLAGS_AUTO_GENERATED_LOCATION_TITLE, that is
     * 0x40 | 0x80.
     */
    public static final int FLAGS_AUTO_GENERATED_TITLE = 0x00C0; // date or location generated title
    public static final int FLAGS_SCREENSHOT = 0x0100; // marks a screenshot
    public static final int FLAGS_TITLE_UNEDITABLE = 0x0200;
    public static final int FLAGS_GROUP_AWAY_FROM_HOME = 0x0400; // marks a group away from home
    public static final int FLAGS_GROUP_TRIP = 0x0800; // marks a trip group
    public static final int FLAGS_ANALYSED = 0x1000;
    public static final int FLAGS_EDITED = 0x2000; // determines if the entity has been edited

    public static final int FLAGS_DEFAULT_ITEM = 0x20;  // The default media item

    // Return all media items.
    public static final int FLAGS_ANY =  0xffffffff;

    public static final int FLAGS_GROUP_FLASHBACK            = 0x1000000; // marks a flashback group

    public static final int FLAGS_FEATURED                     = 0x8000; // marks a featured item
    public static final int FLAGS_GROUP_PREMIUM             = 0x10000; // marks a premium group
    public static final int FLAGS_ITEM_LOCAL_TRANSIENT      = 0x40000; // marks a local transient item
    public static final int FLAGS_FACES                     = 0x20000; // marks an entity with faces
    public static final int FLAGS_HIDDEN                    = 0x80000; // marks a hidden entity
    public static final int FLAGS_NOTIFIED                  = 0x100000;
    public static final int FLAGS_FUZZY_CANDIDATE           = 0x400000;
    public static final int FLAGS_ZERO_RATED                = 0x200000;
    public static final int FLAGS_PREVIEW                   = 0x800000; // This is not the full version of the entity.



    /**
     * Gets the flags of the generic media entity.
     *
     * @return An int value representing the flags of this object.
     */
    public int getFlags() {
        return getValueForIntProperty(PROPERTY_FLAGS);
    }

    /**
     * Sets the flags of the generic media entity.
     *
     * @param flags
     *            An int value representing the flags of this object.
     * @see getFlags
     */
    public void setFlags(int flags) {
        setValueForIntProperty(PROPERTY_FLAGS, flags);
    }


    /**
     * True if a image, video, group has been hidden.
     *
     * @return True if the item has been hidden, false otherwise.
     */
    public boolean isHidden() {
        return (getFlags() & MediaEntity.FLAGS_HIDDEN) != 0;
     }

    /**
     * Marks the media entity object as hidden if the argument hidden is true, or unhides it if false.
     *
     * @param hidden Hides the item if true. Otherwise it is unhidden.
     */
    public void setHidden(boolean hidden) {
        int flags = getFlags();
        // Only the hidden bit changes; every other flag bit is kept as it was.
        flags = hidden ? (flags | MediaEntity.FLAGS_HIDDEN) : (flags & ~MediaEntity.FLAGS_HIDDEN);
        setFlags(flags);
    }

    /**
     * Returns  the global persistent identifier of the media entity object.
     *
     * @return The global persistent identifier of the media entity object.
     */
    public String getGlobalPersistentID() {
        return getValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID);
    }

    /**
     * Sets  the global persistent identifier of the media entity object.
     *
     * @param pid The global persistent identifier of the media entity object.
     */
    public void setGlobalPersistentID(String pid) {
        // This logs the ID at verbose level each time it is set.
        RtLogger.verbose(TAG, "setGlobalPersistentID: " + pid);
        setValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID, pid);
    }

    /**
     * Returns  the persistent identifier of the media entity object.
     *
     * @return The persistent identifier of the media entity object.
     */
    public String getPersistentID() {
        return getValueForStringProperty(PROPERTY_PERSISTENT_ID);
    }

    /**
     * Sets  the persistent identifier of the media entity object.
     *
     * @param pid of the media entity object.
     */
    public void setPersistentID(String pid) {
            setValueForStringProperty(PROPERTY_PERSISTENT_ID, pid);
    }

    /**
     * Returns the last time the media entity object was modified.
     *
     * @return The last time the media entity object was modified.
     */
    public Date getLastModificationDate() {
        return getValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE);
    }

    /**
     * Sets the last time the media entity object was modified. A non-null date is only stored
     * if doNotMoveBackDate accepts it.
     *
     * @param date The modification date.
     */
    public void setLastModificationDate(Date date) {
        // Null always clears the date; a non-null date is stored only when doNotMoveBackDate
        // returns non-null for it.
        if (date != null) {
            if (doNotMoveBackDate(date, PROPERTY_LAST_MODIFICATION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
            }
        }
        else {
            setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
        }
    }

    /**
     * Returns the time the media entity object was inserted into the library.
     *
     * @return The library insertion date of the media entity object.
     */
    public Date getLibraryInsertionDate() {
        return getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    /**
     * Sets the time the media entity object was inserted into the library. A non-null date is only
     * stored if doNotMoveBackDate accepts it.
     *
     * @param date The library insertion date.
     */
    public void setLibraryInsertionDate(Date date) {
        // The same rule applies as for the modification date: null clears, and a non-null date
        // must pass doNotMoveBackDate.
        if (date != null) {
            if (doNotMoveBackDate(date, PROPERTY_LIBRARY_INSERTION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
            }
        }
        else {
            setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
        }
    }

    /**
     * Returns the media title.
     *
     * @return The title of the media entity.
     */
    public String getTitle() {
        return getValueForStringProperty(PROPERTY_TITLE);
    }

    /**
     * Sets the media item title.
     *
     * @param title The title of the media entity.
     */
    public void setTitle(String title) {
        setValueForStringProperty(PROPERTY_TITLE, title);
    }

    /**
     * Returns the name of the location where the media item was taken.
     *
     * @return The name of the location where the media item was taken.
     * @see setLocationName
     */
    public String getLocationName() {
        // The base class returns an empty string rather than null; subclasses override this to
        // return a real value.
        return "";
    }

    /**
     * Returns the city identified for the media item.
     *
     * @return The provenance city of the media item.
     */
    public String getLocationCity() {
        return "";
    }


    /**
     * Returns the province or state identified for the media item.
     *
     * @return The province or state of the media item.
     */
    public String getLocationRegion() {
        return "";
    }

    /**
     * Returns the country of the media item.
     *
     * @return The country field of the media item.
     */
    public String getLocationCountry() {
        return "";
    }

    /**
     * Returns the time the media entity was released.
     *
     * @return The release date of the media entity object.
     */
    public Date getReleaseDate() {
        return getValueForDateProperty(PROPERTY_RELEASE_DATE);
    }

   /**
     * Sets the time the media entity was released.
     * @param date The date to set
     */
    public void setReleaseDate(Date date) {
         setValueForDateProperty(PROPERTY_RELEASE_DATE, date);
    }

    public Device getDevice() {
        // A device ID that the DeviceManager does not know gives the result of getDeviceById for
        // that ID.
        return DeviceManager.getInstance().getDeviceById(getDeviceID());
    }

    public String getDeviceID() {
        return getValueForStringProperty(PROPERTY_DEVICE_ID);
    }

    public void setDeviceID(String deviceID) {
        setValueForStringProperty(PROPERTY_DEVICE_ID, deviceID);
    }

    /**
     * Returns true if the media item has been edited, false otherwise.
     *
     * @return True if the item has been edited.
     */
    public boolean isEdited() {
        return  (getFlags() & MediaEntity.FLAGS_EDITED) != 0;
    }

    public String getRelatedShareID() {
        ShareEvent event = getConversationEvent();
        return (event != null) ? event.getEventId() : null;
    }


    /**
     * Determines if a media entity is a RealTimes video.
     * @return true if it's a RealTimes video
     */
    public boolean isRealTimesVideo() {
        return false;
    }

    /**
     * @return true if it's a stickered photo
     */
    public boolean isStickeredPhoto() {
        return false;
    }

    /**
     * @return true if it's a collage
     */
    public boolean isPhotoCollage() {
        return false;
    }

    /**
     * @return true if it's a collage image
     */
    public boolean isPhotoCollageImage() {
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for EXTERNAL add-on isExternal
    //-----------------------------------------------------------------------------------------------------------//
    /**
     * Determines if a media entity is an external media item
     *
     * @return true if the entity is external.
     */
    public boolean isExternal() {
        return false;
    }

    /**
     * Check to see if the media item is playable.
     *
     * @return Returns True if the media item is playable and false otherwise.
     */
    public boolean isPlayable() {
        return false;
    }

    /**
     * Determines if a media entity is an album group.
     *
     * @return true if a certain event is an AlbumGroup.
     */
    public boolean isAlbum() {
        return false;
    }

    /**
     * Determines if a media entity is an event group.
     *
     * @return true if a certain event is an EventGroup.
     */
    public boolean isEventGroup() {
        return false;
    }

    /**
     * Determines if a media entity is a photo.
     *
     * @return true if the entity is a photo.
     */
    public boolean isPhoto() {
        return false;
    }

    /**
     * Determines if a media entity is a video.
     *
     * @return true if the entity is a video.
     */
    public boolean isVideo() {
        return false;
    }

    /**
     * Determines if a media entity is a story.
     *
     * @return true if the entity is a story.
     */
    public boolean isStory() { return false; }

    /**
     * Determines if a media entity is a video story.
     *
     * @return true if a certain event is a video story.
     */
    public boolean isVideoStory() {
        return false;
    }

    /**
     * Determines if a media entity is a curated video story.
     *
     * @return true if the entity is a curated video story.
     */
    public boolean isCuratedVideoStory() {
        return false;
    }

    /**
     * Determines if a media entity is a saved story.
     *
     * @return true if the entity is a saved story.
     */
    public boolean isSavedStory() {
        return false;
    }

    /**
     * Determines if a media entity is a suggested story.
     *
     * @return true if the entity is a suggested story.
     */
    public boolean isSuggestedStory() {
        return false;
    }

    /**
     * Determines if a media entity is audio.
     *
     * @return true if the entity is audio.
     */
    public boolean isAudio() { return false; }

    /**
     * Determines if a media entity is a dynamic group.
     *
     * @return true if the entity is a DynamicGroup.
     */
    public boolean isDynamicGroup() { return false; }

    /**
     * Determines if a media entity is a custom action.
     *
     * @return true if the entity is a custom action.
     */
    public boolean isCustomAction() {
        return false;
    }

    /**
     * Determines if a media entity is a virtual media item.
     *
     * @return true if a certain event is a virtual media item.
     */
    public boolean isVirtual() {
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------//
    // Methods and constants for Share State
    //-----------------------------------------------------------------------------------------------------------//

    /** The instance of the ShareEvent class representing the shared conversation event */
    private ShareEvent mConversationEvent = null;

   /**
     * This method returns the conversation event for the media entity.
     *
     * @return The ShareEvent that represents this event. Null if it's not a shared event.
     * @see getShareDate
     * @see setConversationEvent
     */
    public ShareEvent getConversationEvent() {
        return mConversationEvent;
    }

    /**
     * This method sets the conversation event for the media entity.
     *
     * @param event A ShareEvent that represents this event. Null if it's not a shared event.
     * @see getConversationEvent
     */
    public void setConversationEvent(ShareEvent event) {
        mConversationEvent = event;
    }


    /**
     * The boolean flag to set if the MediaEntity is a preview version of the (full) MediaEntity.
     * True sets that this object is a preview version.
     *
     * @param preview True if the media entity is a preview.
     */
    public final void setIsPreview(boolean preview) {
        int flags = getFlags();
        // Only the preview bit changes; the other flag bits are kept.
        setFlags(preview ? flags | FLAGS_PREVIEW : flags & ~FLAGS_PREVIEW);
    }

  

    /**
     * The boolean flag to determine if the MediaEntity is a preview version of the (full) MediaEntity.
     * True sets that this object is a preview version.
     *
     * @return true if the media entity is a preview.
     */
    public final boolean isPreview() {
        return (getFlags() & FLAGS_PREVIEW) != 0;
    }

    /**
     * The boolean flag to determine if the MediaEntity is a default media item.
     *
     * @return true if the media entity is a default item.
     */
    public final boolean isDefaultItem() {
        return (getFlags() & FLAGS_DEFAULT_ITEM) != 0;
    }

    /**
     * The media item 'NEW' flag.
     *
     * @return True if the media item is NEW.
     */
    public boolean isNew() {
        ShareEvent event = getConversationEvent();
        // An entity is new only when it was received through sharing and its conversation event
        // has not been flagged.
        return (event != null && event.isIncoming() && !event.isFlagged());
    }

    /**
     * Gets the share duration limit.
     *
     * @return The share duration limit; SHARE_DURATION_NOT_RESTRICTED (0) by default.
     */
    public double getShareDurationLimit() {
        return 0;
    }
    public static final int SHARE_DURATION_NOT_RESTRICTED = 0;


    /**
     * This method returns an augmented title of the entity. Call{@link getTitle} for just the title part.
     *
     * @return The augmented title of the generic media entity object.
     * @see getTitle
     */
    public String getAugmentedTitle() {
        return getTitle();
    }

    /* Clears the normalized title used for searches. */
    protected void resetSearchFlag() {
        // Setting this to null marks the normalized title as stale.
        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, null);
    }
}
