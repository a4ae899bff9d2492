/*
 * Abstract base for share events. It defines their property keys, all with flag 1L, and typed
 * accessors that read and write them through MediaEntity2, plus an in-memory participant list that
 * is not part of the property values. Subclasses decide the direction, entity id and entity type.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ShareEvent extends MediaEntity2
{
	/******************************************************************************
     * Basic properties
     ******************************************************************************/
	public final static MediaProperty EVENT_ID = new MediaProperty(
			"EVENTID", 1L);
	
	public final static MediaProperty SHARE_DATE = new MediaProperty(
			"SHAREDATE", 1L);
	
	public final static MediaProperty SHARE_NOTE = new MediaProperty(
			"SHARENOTE", 1L);
	
	public final static MediaProperty EVENT_TYPE = new MediaProperty(
			"EVENTTYPE", 1L);
	
	public final static MediaProperty EVENT_FLAGS = new MediaProperty(
			"EVENTFLAGS", 1L);

	/**
	 * Starts empty. setParticipants replaces the list reference outright and getParticipants
	 * returns that same list, so callers edit it in place.
	 */
	private List<ShareParticipant> participants = new ArrayList<ShareParticipant>();

	public ShareEvent()
	{
		new ArrayList<>();
	}

	public ShareEvent(long objectId, boolean isFault, PropertyMap values,
			PropertySet prefetchedProperties)
	{
		super(objectId, isFault, values, prefetchedProperties);
		new ArrayList<>();
	}

	public Date getShareDate()
	{
		return getValueForDateProperty(ShareEvent.SHARE_DATE);
	}
	
	/**
	 * A non-null date is stored only when doNotMoveBackDate returns non-null for it against
	 * SHARE_DATE; a null date is passed to the setter without that check.
	 */
	public void setShareDate(Date shareDate)
	{
		if (shareDate != null)
		{
			if (null != doNotMoveBackDate(shareDate, SHARE_DATE))
				setValueForDateProperty(ShareEvent.SHARE_DATE, shareDate);
		}
		else
		{
			setValueForDateProperty(ShareEvent.SHARE_DATE, shareDate);

		}
	}
	
	public String getEventId()
	{
		return getValueForStringProperty(EVENT_ID);
	}

	public void setEventId(String eventId)
	{
		setValueForStringProperty(EVENT_ID, eventId);
	}

	public void setShareNote(String shareNote)
	{
		setValueForStringProperty(SHARE_NOTE, shareNote);
	}
	
	public abstract boolean isIncoming();

	public abstract long getEntityId();
	

	public abstract long getEntityType();

	public final List<ShareParticipant> getParticipants()
	{
		return participants;
	}

	public final void setParticipants(List<ShareParticipant> participants)
	{
		this.participants = participants;
	}

	/**
	 * Tests bit 0 of EVENT_FLAGS: flags 5 gives 5 & 1 = 1, so true, while flags 4 gives false.
	 */
	public boolean isFlagged()
	{
		return (getFlags() & 1) != 0;
	}

	public int getFlags()
	{
		return getValueForIntProperty(EVENT_FLAGS);
	}

	public void setFlags(int flags)
	{
		setValueForIntProperty(EVENT_FLAGS, flags);
	}

	/**
	 * return the event type code
	 * 
	 * @return The type of this event
	 */
	public int getEventType()
	{
		return getValueForIntProperty(EVENT_TYPE);
	}

	/**
	 * Set the type of this event
	 * 
	 * @param type
	 *            The type of this event
	 */

	protected void setEventType(int type)
	{
		setValueForIntProperty(EVENT_TYPE, type);
	}

	/**
	 * Empty hook that subclasses may override to react to entities.
	 */
	public void onEntities(List<MediaEntity> entities)
	{
	}
}
