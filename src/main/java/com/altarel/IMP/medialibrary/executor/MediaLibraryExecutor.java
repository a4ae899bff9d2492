/*
 * A thread pool that times each task and logs it on the "RP-MediaLibrary" channel when that
 * channel's level is 3 or lower. beforeExecute records a start time and names the task about to
 * run. afterExecute logs the elapsed milliseconds and the size of the pending queue. terminated
 * logs shutdown.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.util.RtLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaLibraryExecutor extends ThreadPoolExecutor
{
	private String name = null;
	/**
	 * A single field is shared by all workers, so the timing is only right while one task runs at
	 * a time, as with the one-thread pool from ExecutorFactory.
	 */
	private long startTime;
	
	/**
	 * Read once when the executor is built; later changes to the channel level do not turn this
	 * logging on or off.
	 */
	boolean logEnabled = RtLogger.getChannelLevel("RP-MediaLibrary") <= 3;
	
	public MediaLibraryExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.name = name;
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) 
	{	
		super.afterExecute(r, t);
		
		if(logEnabled)
		{
			long endTime = System.currentTimeMillis();											
			long totalTime =  endTime - startTime;					
			RtLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor : "+name+" - Completed in : "+totalTime+"ms");					
			RtLogger.debug("RP-MediaLibrary","The size of the pending queue is : "+getQueue().size());
		}
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) 
	{
		super.beforeExecute(t, r);
		
		if(logEnabled)
		{
			startTime = System.currentTimeMillis();
			
			// Combined with logEnabled (level <= 3), this passes only when the channel level is
			// exactly 3.
			if(RtLogger.getChannelLevel("RP-MediaLibrary") >= 3)
			{
				// ReconciliationTask extends MediaLibraryTask, so it must be tested first or the
				// else branch would never see it.
				if(r instanceof ReconciliationTask)
					RtLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor: "+name+" - About to execute reconciliation.");
				else if(r instanceof MediaLibraryTask)
				{
					MediaLibraryTask task = (MediaLibraryTask)r;
					RtLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor: "+name+" - About to execute : "+task.getCallback());
				}
			}
		}
	}
	
	@Override
	protected void terminated() 
	{
		super.terminated();
		
		if(logEnabled)
			RtLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor was terminated.");
	}
}
