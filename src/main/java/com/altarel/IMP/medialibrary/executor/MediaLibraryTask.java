/*
 * Holds a media library job's kind (startup, refresh or URI load), its data object and a
 * MediaQuery callback; the work queue reads these three to find duplicates. run itself throws
 * UnsupportedOperationException, so only subclasses that override it can be executed.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaQuery;

public class MediaLibraryTask implements Runnable
{	
	public static final int TASK_TYPE_STARTUP = 1;

	public static final int TASK_TYPE_REFRESH = 2;	
	
	public static final int TASK_TYPE_LOAD_URI = 3;
	
	/**
	 * Both constructors overwrite this -1 starting value.
	 */
	private int type = -1;
	
	private Object data = null;
	
	private MediaQuery callback = null;
	
	public MediaLibraryTask()
	{
		this(TASK_TYPE_STARTUP, null, null);
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public MediaQuery getCallback()
	{
		return this.callback;
	}
	
	@Override
	public void run() 
	{
	
		throw new UnsupportedOperationException();
	}
	

	public MediaLibraryTask(int type, Object data, MediaQuery callback)
	{
		setType(type);
		
		setData(data);
		
		setCallback(callback);
	}

	public Object getData() 
	{
		return data;
	}

	public void setData(Object data) 
	{
		this.data = data;
	}

	public void setCallback(MediaQuery callback) 
	{
		this.callback = callback;
	}

}
