/*
 * Builds the media library's executor; its queue's offer always accepts, so the pool never grows
 * past its single core thread and tasks run one at a time.
 */
package com.altarel.IMP.medialibrary.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory 
{

	public static ExecutorService createExecutor(String name)
	{
		ThreadPoolExecutor executor = new MediaLibraryExecutor(name, 1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new MediaLibrarySynchronousQueue<Runnable>());
		
		return executor;
	}
}
