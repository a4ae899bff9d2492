/*
 * Declares the property keys of notification entities and passes construction through to
 * MediaEntity2. Several keys share flag 1L, while others each carry their own power-of-two flag.
 * Subclasses supply the concrete notification; here only the notification id has an accessor, read
 * as a string.
 */
package com.altarel.IMP.medialibrary;

public abstract class Notification extends MediaEntity2
{
    /**
     * Starts with no property map and copy set to true, through the two-argument constructor.
     */
    public Notification()
    {
        this(null, true);
    }

    /**
     * Hands the map and the copy flag to MediaEntity2; what copy does is decided there.
     */
    public Notification(PropertyMap pvm, boolean copy)
    {
        super(pvm, copy);
    }
    
    /**
     * Passes the object id, fault state, values and prefetched property set straight to
     * MediaEntity2 without inspecting them.
     */
    public Notification(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties)
    {
    	super(objectId, isFault, values, prefetchedProperties);
    }
    
    /******************************************************************************
     * Basic properties
     ******************************************************************************/
    public final static MediaProperty NOTIFICATION_ID = new MediaProperty("NOTIFICATIONID", 1L);
    public final static MediaProperty NOTIFICATION_TYPE = new MediaProperty("PROPERTYNOTIFICATIONTYPE", 8L);
    public final static MediaProperty NOTIFICATION_MEDIA_ENTITY_PID = new MediaProperty("NOTIFICATIONMEDIAENTITYPID", 1L);
    public final static MediaProperty NOTIFICATION_MEDIA_ENTITY_TYPE = new MediaProperty("NOTIFICATIONMEDIAENTITYTYPE", 1L);
    
    /**
     * From here the flags double at each key, from 64L up to 524288L, except
     * NOTIFICATION_EVENT_ID, which goes back to 1L.
     */
    public final static MediaProperty NOTIFICATION_USER_ID = new MediaProperty("NOTIFICATIONUSERID", 64L);
    public final static MediaProperty NOTIFICATION_USER_NAME = new MediaProperty("NOTIFICATIONUSERNAME", 128L);
    public final static MediaProperty NOTIFICATION_FIRST_NAME = new MediaProperty("NOTIFICATIONFIRSTNAME", 256L);
    public final static MediaProperty NOTIFICATION_LAST_NAME = new MediaProperty("NOTIFICATIONLASTNAME", 512L);
    public final static MediaProperty NOTIFICATION_SNAME = new MediaProperty("NOTIFICATIONSNAME", 1024L);
    public final static MediaProperty NOTIFICATION_EVENT_ID = new MediaProperty("NOTIFICATIONEVENTID", 1L);
    public final static MediaProperty RELEASE_DATE = new MediaProperty("RELEASEDATE", 4096L);
    
    public final static MediaProperty LAST_MODIFICATION_DATE = new MediaProperty("LASTMODIFICATIONDATE", 8192L);
    public final static MediaProperty NOTIFICATION_COMMENT = new MediaProperty("NOTIFICATIONCOMMENT", 16384L);
    public final static MediaProperty NOTIFICATION_FLAGS = new MediaProperty("NOTIFICATIONFLAGS", 32768L);
    public final static MediaProperty NOTIFICATION_USER_PICTURE_URL = new MediaProperty("NOTIFICATIONUSERPICTUREURL", 65536L);
    public final static MediaProperty NOTIFICATION_MEDIA_URL = new MediaProperty("NOTIFICATIONMEDIAURL", 131072L);
    
    public final static MediaProperty ACTIVITY_DATE = new MediaProperty("ACTIVITYDATE", 262144L);
    public final static MediaProperty NOTIFICATION_TITLE = new MediaProperty("NOTIFICATIONTITLE", 524288L);
    
    public final static MediaProperty NOTIFICATION_COMMENT_ID =  new MediaProperty("NOTIFICATIONCOMMENT_ID", 1L);
    public final static MediaProperty INITIATORS_COUNT =  new MediaProperty("INITIATORSCOUNT", 1L);
    public final static MediaProperty NEW_ALI_ITEM_COUNT =  new MediaProperty("NEWALITEMCOUNT", 1L);

    static
    {
        new MediaProperty("INITIATORS", 1L);
    }
	
	/**
	 * Returns whatever the inherited string accessor yields for NOTIFICATION_ID; the result for an
	 * unset value is decided by MediaEntity2.
	 */
	public String getNotificationId()
	{
		return this.getValueForStringProperty(NOTIFICATION_ID);
	}

}
