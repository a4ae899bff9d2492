/*
 * Builds change notices for lists of library entities and either posts them through the shared
 * NotificationCenter under "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" or hands their lists to a busy
 * MediaLibrary.Operation that collects them. The static notify methods are the entry points: each
 * wraps its lists in a new instance and calls the private dispatch, which chooses between posting
 * and batching. Receivers read the three lists back through the getters and can ask whether any
 * entity in them belongs to a given device.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public final class MediaLibraryNotification<T extends MediaEntity2>
{
	private List<T> addedEntities;
	private List<T> entities;
	private List<T> removedEntities;

	/**
	 * Null lists become empty ArrayLists, so the getters and the device checks never see null;
	 * non-null lists are kept by reference as given.
	 */
	public MediaLibraryNotification(List<T> entities, List<T> addedEntities, List<T> removedEntities)
	{
		this.entities = (entities == null) ? new ArrayList<T>() : entities;
		this.addedEntities = (addedEntities == null) ? new ArrayList<T>() : addedEntities;
		this.removedEntities = (removedEntities == null) ? new ArrayList<T>() : removedEntities;
	}

	public List<T> getAddedEntities()
	{
		return addedEntities;
	}

	public List<T> getEntities()
	{
		return entities;
	}

	public List<T> getRemovedEntities()
	{
		return removedEntities;
	}

	/**
	 * Searches the upserted list, then the removed list, then the added list, and stops at the
	 * first match. A null deviceId never matches, because entries with a null device id are
	 * skipped and equals(null) is false.
	 */
	public boolean containsDeviceId(String deviceId)
	{
		if (MediaLibraryNotification.hasDeviceId(entities, deviceId))
			return true;
		if (MediaLibraryNotification.hasDeviceId(removedEntities, deviceId))
			return true;
		if (MediaLibraryNotification.hasDeviceId(addedEntities, deviceId))
			return true;
		return false;
	}

	/**
	 * A null device answers false without searching; otherwise its key is the id that is compared.
	 */
	public boolean containsDevice(Device device)
	{
		if (device != null)
			return containsDeviceId(device.getKey());
		return false;
	}

	/**
	 * Only elements that are MediaEntity instances carry a device id here; other MediaEntity2
	 * elements are passed over, and an empty list returns false.
	 */
	private static <T extends MediaEntity2> boolean hasDeviceId(List<T> list, String deviceId)
	{
		for (T entity : list)
		{
			if (entity instanceof MediaEntity)
			{
				String entityDeviceId = ((MediaEntity)entity).getDeviceID();
				if (entityDeviceId != null && entityDeviceId.equals(deviceId))
					return true;
			}
		}

		return false;
	}

	/**
	 * While a busy operation collects notifications, the lists are handed to it instead of posted.
	 * A non-null operation that is not busy posts the notification immediately.
	 */
	private void dispatch(Object argument, MediaLibrary.Operation operation)
	{
		boolean dispatch = false;

		if (null != operation)
		{
			if (operation.isBusy())
			{
				// Operation is in progress; batch the changes if it collects them.
				if (operation.hasNotification())
				{
					operation.addBatchedNotifications(entities, addedEntities, removedEntities);
				}
				else
					// Deliver immediately.
					dispatch = true;
			}
			else
				// Operation is not busy; deliver immediately.
				dispatch = true;
		}
		else
			// No operation; deliver immediately.
			dispatch = true;

		// Posting passes this notification as the object and argument as the payload; a
		// notification handed to a batching operation is not posted here.
		if (true == dispatch)
			NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", this, argument);
	}
	
	public static <T extends MediaEntity2> void notifyRemoved(List<T> removedEntities, Object argument, MediaLibrary.Operation operation)
	{
		MediaLibraryNotification<T> notification = new MediaLibraryNotification<T>(null, null, removedEntities);
		notification.dispatch(argument, operation);
	}
	
	public static <T extends MediaEntity2> void notifyAdded(List<T> addedEntities, Object argument, MediaLibrary.Operation operation)
	{
		MediaLibraryNotification<T> notification = new MediaLibraryNotification<T>(null, addedEntities, null);
		notification.dispatch(argument, operation);
	}

	public static <T extends MediaEntity2> void notifyEntity(T entity, Object argument, MediaLibrary.Operation operation)
	{
		List<T> entities = new ArrayList<T>(1);
		entities.add(entity);
		MediaLibraryNotification<T> notification = new MediaLibraryNotification<T>(null, null, entities);
		notification.dispatch(argument, operation);
	}

	/**
	 * Posts or batches only when at least one of the three lists has an element. For example, an
	 * empty upserted list, a null added list and a removed list holding one entity set dispatch on
	 * the third check, while three null or empty lists produce nothing at all.
	 */
	public static <T extends MediaEntity2> void notifyChanged(List<T> upsertedEntities, List<T> addedEntities, List<T> removedEntities, Object argument, MediaLibrary.Operation operation)
	{
		boolean dispatch = false;
		if (upsertedEntities != null && upsertedEntities.size() > 0)
			dispatch = true;
		if (!dispatch && addedEntities != null && addedEntities.size() > 0)
			dispatch = true;
		if (!dispatch && removedEntities != null && removedEntities.size() > 0)
			dispatch = true;
		if (dispatch)
		{
			MediaLibraryNotification<T> notification = new MediaLibraryNotification<T>(upsertedEntities, addedEntities, removedEntities);
			notification.dispatch(argument, operation);
		}
	}
}
