/*
 * An unbounded work queue that drops an incoming task when an equivalent one is still waiting.
 * offer and put pass each task through removeDuplicate and only then add it to an internal
 * LinkedBlockingDeque. Every read and every blocking take goes straight to that deque. A dropped
 * task is reported as accepted, so the executor neither rejects it nor starts a thread for it.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.RtLogger;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class MediaLibrarySynchronousQueue< T > extends AbstractQueue< T > implements BlockingQueue< T >, Serializable 
{
	
	boolean LOG = RtLogger.getChannelLevel("RP-MediaLibrary")<=3;
	private static final long serialVersionUID = 1L;

	LinkedBlockingDeque<T> mQueue = new LinkedBlockingDeque<T>();
	
	/**
	 * Returns true when the incoming task should be dropped. It never takes anything out of the
	 * queue, and it compares only tasks still waiting, not ones a worker has already taken.
	 */
	protected boolean removeDuplicate(T o)
	{	
		if(o instanceof MediaLibraryTask)
		{		
			MediaLibraryTask tempTask = (MediaLibraryTask)o;
		
			int taskType = tempTask.getType();
		
			// Startup tasks, and anything that is not a MediaLibraryTask, are always queued, even
			// when identical ones are waiting.
			if(taskType!=MediaLibraryTask.TASK_TYPE_STARTUP)
			{					
				Iterator<T> iterator = mQueue.iterator();
				while(iterator.hasNext())
				{
					T temp = iterator.next();
					if(temp instanceof MediaLibraryTask)
					{
						MediaLibraryTask task = (MediaLibraryTask)temp;
					
						switch(taskType)
						{
							case MediaLibraryTask.TASK_TYPE_REFRESH : 
							{						
								// Data is compared by identity (==), not equals. On a match the
								// waiting refresh takes over the newer task's callback, and the
								// newer task is dropped.
								if(task.getType()==MediaLibraryTask.TASK_TYPE_REFRESH && task.getData()==tempTask.getData() )
								{
									if(LOG)RtLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
									task.setCallback(tempTask.getCallback());
									return true;
								}
								else
									break;
							}
							case MediaLibraryTask.TASK_TYPE_LOAD_URI :
							{					
								// In this case the waiting task's type is not checked. Any queued
								// task with the same data object and an equal callback, or with
								// both callbacks null, makes the new load redundant.
								if(task.getData()==tempTask.getData() )
								{
									MediaQuery query1 = task.getCallback();
									MediaQuery query2 = tempTask.getCallback();
									if(query1!=null)
									{		
										if(query1.equals(query2))
										{
											if(LOG)RtLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
											return true;
										}	
										else
											break;
									}
									else if(query2==null)
									{
										if(LOG)RtLogger.debug("RP-MediaLibrary", "Removing duplicate task ");
										return true;
									}
									else
										break;
								}
								else
									break;
							}
						
							// A break only leaves the switch, so the loop moves on to the next
							// queued task.
							default:		
								break;
						}
					
					}
					else
						continue;
				}
			}
			else
				return false;
		
		}
		
		return false;
	}
	
	@Override
	public Iterator< T > iterator() 
	{
		return mQueue.iterator();
	}

	/**
	 * A duplicate returns true, so ThreadPoolExecutor treats it as queued, and its run is never
	 * called.
	 */
	@Override
	public boolean offer(T task) 
	{
		boolean duplicate = removeDuplicate(task);
		
		if(!duplicate)
			return mQueue.offer(task);
		else
			return duplicate;
	}

	@Override
	public T peek() 
	{
		return mQueue.peek();
	}

	@Override
	public T poll()
	{
		return mQueue.poll();
	}

	/**
	 * Never blocks, because the deque is unbounded; a duplicate is dropped without notice.
	 */
	@Override
	public void put(T e) throws InterruptedException 
	{
		offer(e);
	}

	@Override
	public int size()
	{
		return mQueue.size();
	}
	
	@Override
	public T take() throws InterruptedException 
	{	
		return mQueue.take();
	}

	@Override
	public T poll(long timeout, TimeUnit unit) throws InterruptedException 
	{
		return mQueue.poll(timeout, unit);
	}

	@Override
	public boolean offer(T task, long arg1, TimeUnit arg2) throws InterruptedException 
	{
		boolean duplicate = removeDuplicate(task);
		
		if(!duplicate)
			return mQueue.offer(task, arg1, arg2);
		else
			return duplicate;
	}

	/**
	 * Moves tasks by repeated poll until the queue is empty and returns how many were moved.
	 */
	@Override
	public int drainTo(Collection<? super T> arg0) 
	{
		if (arg0 == null)
            throw new NullPointerException();
        if (arg0 == this)
            throw new IllegalArgumentException();
        int n = 0;
        T e;
        while ( (e = poll()) != null) {
            arg0.add(e);
            ++n;
        }
        return n;
	}

	/**
	 * Stops after arg1 tasks or when the queue is empty; an arg1 of zero or less moves nothing.
	 */
	@Override
	public int drainTo(Collection<? super T> arg0, int arg1) 
	{
		if (arg0 == null)
            throw new NullPointerException();
        if (arg0 == this)
            throw new IllegalArgumentException();
        int n = 0;
        while (n < arg1) {
            T e = poll();
            if (e == null)
                break;
            arg0.add(e);
            ++n;
        }
        return n;
	}

	@Override
	public int remainingCapacity() 
	{
		return Integer.MAX_VALUE;
	}

}
