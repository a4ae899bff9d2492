package com.altarel.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts notifications to registered observers.
 * 
 */
public final class NotificationCenter {
	
	/**
	 * Counts outstanding acquire calls; the instance exists only while this is above zero.
	 */
	private static int refCount = 0;
	
	private static NotificationCenter instance = null;
	
	private final Object lock = new Object();
	/**
	 * Observers are held weakly, so an observer that is no longer referenced elsewhere stops
	 * receiving notifications without removing itself.
	 */
	private HashMap<String, ArrayList<WeakReference<NotificationObserver>>> observers;
	private NotificationObserver[] observerPool;
	
	/**
	 * Constructor.
	 */
	private NotificationCenter() {
		this.observers = new HashMap<String, ArrayList<WeakReference<NotificationObserver>>>();
	}
	
	/**
	 * Acquires a reference to the single <code>NotificationCenter</code> instance,
	 * which will be released explicitly by the acquirer.
	 */
	public static synchronized void acquire() {
		if (refCount == 0) {
			instance = new NotificationCenter();
		}
		
		refCount++;
	} 

	/**
	 * Releases a reference to the single <code>NotificationCenter</code> instance,
	 * nullifying it if there are no other references.
	 */
	public static synchronized void release() {
		if (--refCount <= 0) {
			if (null != instance) {
				instance.clearObservers();
			}
			
			// reset instance
			instance = null;
			refCount = 0;
		}
	}

	/**
	 * Returns the single <code>NotificationCenter</code> instance.
	 * 
	 * @return the single <code>NotificationCenter</code> instance
	 */
	public static NotificationCenter getInstance() {
		return instance;
	}
		
	/**
	 * Clears the observers.
	 */
	private void clearObservers() {
		this.observers.clear();
	}

	/**
	 * Removes the observer <code>observer</code> from this notification center
	 * for the specified <code>notificationName</code>. If there are no more
	 * observers for the specified <code>notificationName</code>, all reference to
	 * the notication will be removed from the notication center.
	 * 
	 * @param observer the observer to remove
	 * @param notificationName the name of the notification for which the observer is being removed
	 */
	public void removeObserver(NotificationObserver observer, String notificationName) {
		if (null == observer) {
			throw new NullPointerException("NC: observer may not be null: + observer");
		}

		if (null == notificationName) {
			throw new NullPointerException("NC: notification may not be null" + notificationName);
		}

		synchronized (lock) {
			// look up list of observers for notification, if there is none -> nothing to remove
			ArrayList<WeakReference<NotificationObserver>> list = this.observers.get(notificationName);
			if (null == list) return;

			// scan all observers and remove it
			int size = list.size();
			for (int i = 0; i < size; i++) {
				// Compares by identity and removes only the first match, so an observer added
				// twice stays registered once.
				if (list.get(i).get() == observer) {
					list.remove(i);
					break;
				}
			}

			// remove empty list for notification name
			if (list.isEmpty()) {
				this.observers.remove(notificationName);
			}
		}
	}
	
	/**
	 * Adds the observer <code>observer</code> for the specified <code>notificationName</code>.
	 * 
	 * @param observer the observer to add
	 * @param notificationName the name of the notification for which the observer is being registered
	 */
	public void addObserver(NotificationObserver observer, String notificationName) {
		if (null == observer) {
			throw new NullPointerException("NC: observer may not be null: + observer");
		}

		if (null == notificationName) {
			throw new NullPointerException("NC: notification may not be null" + notificationName);
		}

		synchronized (lock) {
			// look up list of observers for notification or allocate new list
			ArrayList<WeakReference<NotificationObserver>> list = this.observers.get(notificationName);
			if (null == list) {
				list = new ArrayList<WeakReference<NotificationObserver>>();
				this.observers.put(notificationName, list);
			}

			// scan all observers and add it
			int size = list.size();
			// Reuses the first cleared slot so lists do not grow without limit when observers are
			// collected. Duplicates are not checked, so adding the same observer twice delivers
			// notifications to it twice.
			for (int i = 0; i < size; i++) {
				// reuse a slot whose reference was garbage collected
				if (list.get(i).get() == null) {
					list.set(i, new WeakReference<NotificationObserver>(observer));
					observer = null;
					break;
				}
			}
			if (null != observer) {
				list.add(new WeakReference<NotificationObserver>(observer));
			}
		}
	}

	/**
	 * Posts the notification <code>notificationName</code> invoking all subscribed
	 * listeners. Optionally, a parameter object and a source object can be passed as
	 * additional context information for the notification.
	 * 
	 * @param notificationName the name of the notification to post
	 * @param parameter the parameter object
	 * @param source the source object
	 */
	public void postNotification(final String notificationName, final Object parameter, final Object source) {
		if (notificationName == null) {
			throw new NullPointerException("NC: notification may not be null" + notificationName);
		}
		
        NotificationObserver[] localList = null;
        int count = 0;
        synchronized (lock) {
	    	ArrayList<WeakReference<NotificationObserver>> list = this.observers.get(notificationName);
			if (null == list) return;
	
			int size = list.size();
			// The pooled array may be longer than size; only the first count entries are valid.
			localList = obtainArray(size);
			// compact array to leave us an array of strong references
			count = 0;
			for (int i = 0; i < size; i++) {
				NotificationObserver observer = list.get(i).get();
				if (null != observer) {
					localList[count++] = observer;
				}
			}
        }
		
		// notifying outside the lock... untrusted code may do wild stuff
		for (int i = 0; i < count; i++) {
			try {
				localList[i].handleNotification(notificationName, parameter, source);
			}
			catch (Exception e) {
				RtLogger.errorWithTrace("nc", "NC: dropped exception while posting \"" + notificationName + "\" from " + source, e);
			}
			
			// null reference
			localList[i] = null;
		}
		
        synchronized (lock) {
			// With two concurrent posts, each gets its own array and the last one recycled is
			// kept.
			recycleArray(localList);
        }
	}
	
	/**
	 * Obtain an array of the specified size.
	 * 
	 * @param size the minimum size of the array
	 * @return The array
	 */
	private NotificationObserver[] obtainArray(int size) {
        NotificationObserver[] localList = this.observerPool;
        // Taking the pooled array sets the pool to null, so a concurrent post allocates a fresh
        // array and never shares one.
        if (localList == null || size > localList.length) {
        	localList = new NotificationObserver[size];
        }
        else {
        	this.observerPool = null;
        }
        
        return localList;
	}

	/**
	 * Recycles an array.
	 * 
	 * @param localList the array to keep for reuse
	 */
	private void recycleArray(NotificationObserver[] localList) {
		// cap the size of the pooled array to 512 observers
        if (localList.length <= 512) {
			this.observerPool = localList;
        }
        else {
        	this.observerPool = null;
        }
	}

}
