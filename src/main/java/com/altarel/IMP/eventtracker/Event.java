/*
 * Serializable record of one tracked event. Origination, trigger and id are fixed at construction,
 * with a creation timestamp and status 0. Transfer and paused time grow by the span since the last
 * markStart or markPauseStart each time addTransferTime or addPausedTime is called. Each add
 * therefore needs its mark call first; otherwise the start field is still 0 and the whole epoch
 * milliseconds get added.
 */
package com.altarel.IMP.eventtracker;

import java.io.Serializable;
import java.util.HashMap;

public class Event implements Serializable
{
	private static final long serialVersionUID = 465489764L;
	
	private HashMap<String, Object> mEventProperties;
	private long mStartTime;
	private long mStartPauseTime;
	private long mPausedTime;
	private long mTransferTime;
	private int mStatus;
	private int mOrigination;
	private int mTrigger;
	private long mTimestamp;
	private String mEventId;
	
	public Event(int origination, int trigger, String eventId)
	{
		mOrigination = origination;
		mTrigger = trigger;
		mEventId = eventId;
		mStatus = 0;
		mTimestamp = System.currentTimeMillis();
	}
	
	public void setStatus(int status)
	{
		mStatus = status;
	}
	
	public String getEventId()
	{
		return mEventId;
	}
	
	public int getOrigination()
	{
		return mOrigination;
	}
	
	public long getPausedTime()
	{
		return mPausedTime;
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public long getTransferTime()
	{
		return mTransferTime;
	}
	
	public int getTrigger()
	{
		return mTrigger;
	}
	
	public void addPausedTime()
	{
		mPausedTime += System.currentTimeMillis() - mStartPauseTime;
	}
	
	public void markPauseStart()
	{
		mStartPauseTime = System.currentTimeMillis();
	}
	
	public void markStart()
	{
		mStartTime = System.currentTimeMillis();
	}

	public void addTransferTime()
	{
		mTransferTime += System.currentTimeMillis() - mStartTime;
	}
	
	public HashMap<String, Object> getEventProperties()
	{
		// The map is created on first request, and the same instance is returned afterwards, so
		// callers fill it in place.
		if(mEventProperties == null)
		{
			mEventProperties = new HashMap<>();
		}
		
		return mEventProperties;
	}
	
}
