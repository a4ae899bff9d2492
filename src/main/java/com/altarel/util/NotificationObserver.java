package com.altarel.util;

/**
 * Interface for classes that observe events broadcast by the {@link NotificationCenter}.
 *
 */
public interface NotificationObserver { 

	/**
	 * Called by the notification center when an event the object has registered
	 * interest in occurs.
	 * 
	 * @param notificationName the name of the notification
	 * @param parameter an optional information parameter sent by the notification source
	 * @param source the source of the notification
	 */
	void handleNotification(String notificationName, Object parameter, Object source);

}
