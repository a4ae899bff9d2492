/*
 * A startup-type task whose run clears running and then wakes one thread waiting on the task's own
 * monitor.
 */
package com.altarel.IMP.medialibrary.executor;

public class ReconciliationTask extends MediaLibraryTask 
{
	
	boolean running = true;
	
	public ReconciliationTask()
	{
		super(TASK_TYPE_STARTUP, null, null);
	}
	
	public boolean getRunning()
	{
		return running;
	}
	
	@Override
	public void run() 
	{

		synchronized(this)
		{
			running = false;
			this.notify();
		}
	}

}
