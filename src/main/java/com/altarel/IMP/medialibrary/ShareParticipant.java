/*
 * Describes one participant of a share: contact and identity fields kept as MediaEntity properties
 * with typed getters and setters, plus two in-memory lists of entities shared from and to the
 * participant. Share state, flags, release date and share-event creation inherited from
 * MediaEntity are overridden to return zero or null, or to do nothing. Equality adds the two lists
 * to the inherited comparison, and content comparison ignores the modification and insertion
 * dates, the share note and the event id. A second constructor builds a participant from another
 * one and the entity that was shared.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareParticipant extends MediaEntity
{
	/******************************************************************************
     * Basic properties
     ******************************************************************************/
    public final static MediaProperty SHARE_ID_TYPE = new MediaProperty("SHAREIDTYPE", 9007199254740992L);
    /**
     * STATUS through MDN each carry one distinct high bit of a long, continuing upward from
     * SHARE_ID_TYPE's bit; IMAGE_URL, AUTH_MODE, SOURCES and the shared-item keys use 1L instead.
     */
    public final static MediaProperty STATUS = new MediaProperty("STATUS", 18014398509481984L);    
    public final static MediaProperty LAST_SHARED_FROM_DATE = new MediaProperty("LASTSHAREDFROMDATE", 36028797018963968L);
    public final static MediaProperty LAST_SHARED_TO_DATE = new MediaProperty("LASTSHAREDTODATE", 72057594037927936L);    
    public final static MediaProperty EMAIL = new MediaProperty("EMAIL", 144115188075855872L);
    public final static MediaProperty FIRST_NAME = new MediaProperty("FIRSTNAME", 288230376151711744L);
    public final static MediaProperty IMAGE_URL = new MediaProperty("IMAGEURL", 1L);
    public final static MediaProperty LAST_NAME = new MediaProperty("LASTNAME", 576460752303423488L);
    public final static MediaProperty SHARED_ID = new MediaProperty("SHAREDID", 1152921504606846976L);
    public final static MediaProperty USER_ID = new MediaProperty("USERID", 2305843009213693952L);
    public final static MediaProperty MDN = new MediaProperty("MDN", 4611686018427387904L);
    public final static MediaProperty AUTH_MODE = new MediaProperty("AUTHMODE", 1L);
    public final static MediaProperty SOURCES = new MediaProperty("SOURCES", 1L);
    
    public final static MediaProperty ITEMS_SHARED_FROM = new MediaProperty("ITEMSSHAREDFROM", 1L);
    /**
     * Blank final, assigned in the static block below; it must be assigned exactly once there for
     * the class to compile.
     */
    public final static MediaProperty ITEM_SHARED_TO;

    static
    {
        new MediaProperty("SHAREDFROM", 1L);
        ITEM_SHARED_TO = new MediaProperty("ITEMSHAREDTO", 1L);
        new MediaProperty("SHAREDTO", 1L);
    }
    
    /**
     * These lists live only in memory, outside the property map. addFromEntity and addToEntity
     * append without checking for duplicates or null, and the getters hand out the lists
     * themselves.
     */
    private List<MediaEntity> fromEntities = new ArrayList<MediaEntity>();
    private List<MediaEntity> toEntities = new ArrayList<MediaEntity>();

    public List<MediaEntity> getFromEntities()
    {
        return fromEntities;
    }

    public List<MediaEntity> getToEntities()
    {
        return toEntities;
    }

    public void addFromEntity(MediaEntity entity)
    {
        fromEntities.add(entity);
    }

    public void addToEntity(MediaEntity entity)
    {
        toEntities.add(entity);
    }
   
    /**
     * Passes only when the inherited comparison holds, then also requires equal to-lists and
     * from-lists under List.equals, which compares element by element in order.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = super.equals(obj);
        
        if (!result)
            return false;
        
        ShareParticipant share = (ShareParticipant)obj;
        
        List<MediaEntity> fromEntities = getFromEntities();
        List<MediaEntity> objFromEntities = share.getFromEntities();
        
        result = getToEntities().equals(share.getToEntities())
                && (fromEntities.equals(objFromEntities));
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.altarel.IMP.medialibrary.MediaEntity#getFlags()
     */
    @Override
    public int getFlags()
    {
        // Participants keep no flags: this always returns 0, and setFlags below discards its
        // argument.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.altarel.IMP.medialibrary.MediaEntity#setFlags(int)
     */
    @Override
    public void setFlags(int flags)
    {
        
    }

    /* (non-Javadoc)
     * @see com.altarel.IMP.medialibrary.MediaEntity#getShareState()
     */
    @Override
    public int getShareState()
    {
        // No share state is kept either; setShareState ignores its value.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.altarel.IMP.medialibrary.MediaEntity#setShareState(int)
     */
    @Override
    public void setShareState(int shareState)
    {
        
    }
    
    @Override
    public Date getReleaseDate()
    {
        // No release date is tracked; the setter below ignores its argument.
        return null;
    }
    
    @Override
    public void setReleaseDate(Date releaseDate)
    {
    }

    /**
     * Participants do not create share events, so both factory methods return null.
     */
    @Override
    public ShareEvent createNewShareByMeEvent()
    {
        return null;
    }

    @Override
    public ShareEvent createNewShareToMeEvent()
    {
        return null;
    }

    /**
     * Builds the set of properties to skip, then delegates to the inherited three-argument
     * comparison, which produces the returned long. Modification and insertion dates, SHARE_NOTE
     * and EVENT_ID never affect the result.
     */
    protected long contentValuesEquals(PropertyMap incomingPvm, boolean ignoreNull)
    {
        // ignore the properties below when comparing
        HashSet<MediaProperty> ignoreSet = new HashSet<MediaProperty>(2);
        ignoreSet.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
        ignoreSet.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
        ignoreSet.add(ShareEvent.SHARE_NOTE);
        ignoreSet.add(ShareEvent.EVENT_ID);
        return contentValuesEquals(incomingPvm, ignoreSet, ignoreNull);
    }
    
    public String getEmail()
    {
        return getValueForStringProperty(EMAIL);
    }
    
    public void setEmail(String email)
    {
        setValueForStringProperty(EMAIL, email);
    }
    
    public String getFirstName()
    {
        return getValueForStringProperty(FIRST_NAME);
    }
    
    public void setFirstName(String firstName)
    {
        setValueForStringProperty(FIRST_NAME, firstName);
    }
    
    public String getLastName()
    {
        return getValueForStringProperty(LAST_NAME);
    }
    
    public void setLastName(String lastName)
    {
        setValueForStringProperty(LAST_NAME, lastName);
    }
    
    public String getSharedId()
    {
        return getValueForStringProperty(SHARED_ID);
    }
    
    public void setSharedId(String sharedId)
    {
        setValueForStringProperty(SHARED_ID, sharedId);
    }
    
    public String getUserId()
    {
        return getValueForStringProperty(USER_ID);
    }
    
    public void setUserId(String userId)
    {
        setValueForStringProperty(USER_ID, userId);
    }
    
    public String getMdn()
    {
        return getValueForStringProperty(MDN);
    }
    
    public void setMdn(String mdn)
    {
        setValueForStringProperty(MDN, mdn);
    }
    
    /**
     * The int getters read through the inherited int accessor; their value for an unset property
     * is decided there.
     */
    public int getAuthMode()
    {
        return getValueForIntProperty(AUTH_MODE);
    }
    
    public void setAuthMode(int authMode)
    {
        setValueForIntProperty(AUTH_MODE, authMode);
    }
    
    public int getSources()
    {
        return getValueForIntProperty(SOURCES);
    }
    
    public void setSources(int sources)
    {
        setValueForIntProperty(SOURCES, sources);
    }
    
    public int getStatus()
    {
        return getValueForIntProperty(STATUS);
    }
    
    public void setStatus(int status)
    {
        setValueForIntProperty(STATUS, status);
    }
        
    public int getShareIdType()
    {
        return getValueForIntProperty(SHARE_ID_TYPE);

    }
    
    public void setShareIdType(int shareIdType)
    {
        setValueForIntProperty(SHARE_ID_TYPE, shareIdType);
    }
    
    /**
     * There is no setter in this class for the last-shared-from date, unlike the last-shared-to
     * date below.
     */
    public Date getLastSharedFromDate()
    {
        return getValueForDateProperty(LAST_SHARED_FROM_DATE);
    }
    
    public Date getLastSharedToDate()
    {
        return getValueForDateProperty(LAST_SHARED_TO_DATE);
    }
    
    public void setLastSharedToDate(Date lastSharedToDate)
    {
        setValueForDateProperty(LAST_SHARED_TO_DATE, lastSharedToDate);
    }

    /**
     * Leaves all properties unset and both entity lists empty.
     */
    public ShareParticipant()
    {
    }

    /**
     * Passes the map unchanged to the matching MediaEntity constructor, as do the two constructors
     * that follow.
     */
    public ShareParticipant(PropertyMap pvm)
    {
        super(pvm);
    }

    public ShareParticipant(PropertyMap pvm, boolean copy)
    {
        super(pvm, copy);
    }
    
    public ShareParticipant(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties)
    {
        super(objectId, isFault, values, prefetchedProperties);
    }

    /**
     * Copies only the last-shared-to date, shared id, modification date, email, status, share date
     * and owner id from participant, then records entityShared as the single from-entity. Names,
     * user id, MDN and the to-list start unset or empty. Because it calls participant's getters, a
     * null participant throws a NullPointerException.
     */
    public ShareParticipant(ShareParticipant participant, MediaEntity entityShared)
    {
        setLastSharedToDate(participant.getLastSharedToDate());
        setSharedId(participant.getSharedId());
        setLastModificationDate(participant.getLastModificationDate());
        setEmail(participant.getEmail());
        setStatus(participant.getStatus());
        // SHARE_DATE has no accessor in this class, so it is copied through the generic property
        // methods, which take the value first and the key second.
        setValueForProperty(participant.getValueForProperty(ShareEvent.SHARE_DATE), ShareEvent.SHARE_DATE);
        addFromEntity(entityShared);
        setOwnerID(participant.getOwnerID());
    }
}
