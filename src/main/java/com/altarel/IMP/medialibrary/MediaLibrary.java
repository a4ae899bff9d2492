package com.altarel.IMP.medialibrary;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.medialibrary.executor.ExecutorFactory;
import com.altarel.IMP.medialibrary.sql.MediaLibraryHelper;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The store of all media items, groups, participants and share events, kept in SQLite through
 * {@link MediaLibraryHelper}. Queries can run blocking on the caller's thread or on the library's
 * worker; saves, deletes and updates posted with a listener run on the worker in order. Every
 * change is announced with a {@link MediaLibraryNotification}; the changes made under a busy
 * {@link Operation} are announced together when it ends.
 */
public final class MediaLibrary
{
	private static final String LOG_CHANNEL = "RP-MediaLibrary";

	/**
	 * A long-running library call that can be aborted from another thread, and that collects the
	 * change notifications made while it runs.
	 */
	public static final class Operation
	{
		private volatile boolean aborted;
		private volatile boolean busy;
		private final List<MediaEntity2> entities = new ArrayList<MediaEntity2>();
		private final List<MediaEntity2> addedEntities = new ArrayList<MediaEntity2>();
		private final List<MediaEntity2> removedEntities = new ArrayList<MediaEntity2>();

		Operation()
		{
		}

		public void abort()
		{
			aborted = true;
		}

		public boolean isAborted()
		{
			return aborted;
		}

		public boolean isBusy()
		{
			return busy;
		}

		public boolean hasNotification()
		{
			return true;
		}

		public synchronized <T extends MediaEntity2> void addBatchedNotifications(List<T> entities, List<T> addedEntities, List<T> removedEntities)
		{
			this.entities.addAll(entities);
			this.addedEntities.addAll(addedEntities);
			this.removedEntities.addAll(removedEntities);
		}

		void checkAborted() throws AbortedException
		{
			if (aborted)
				throw new AbortedException();
		}

		void begin()
		{
			busy = true;
		}

		/**
		 * Posts the collected changes as one notification.
		 */
		void end(Object argument)
		{
			busy = false;
			List<MediaEntity2> changed, added, removed;
			synchronized (this)
			{
				changed = new ArrayList<MediaEntity2>(entities);
				added = new ArrayList<MediaEntity2>(addedEntities);
				removed = new ArrayList<MediaEntity2>(removedEntities);
				entities.clear();
				addedEntities.clear();
				removedEntities.clear();
			}
			MediaLibraryNotification.notifyChanged(changed, added, removed, argument, null);
		}
	}

	private static MediaLibrary instance;
	private static int refCount;

	private final MediaLibraryHelper helper;
	private final ExecutorService executor;
	// next entry position per group persistent id during a reconciliation; guarded by helper
	private final Map<String, Integer> groupPositions = new HashMap<String, Integer>();

	private MediaLibrary(Context context)
	{
		helper = new MediaLibraryHelper(context);
		// opens (and creates or upgrades) the database now, so a downgrade is reported to acquire
		helper.getDatabase();
		executor = ExecutorFactory.createExecutor("medialibrary");
	}

	/**
	 * Opens the library on first use; every acquire is paired with a release.
	 * @throws com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException when the
	 * database was written by a newer version
	 */
	public static synchronized void acquire(Context context)
	{
		if (refCount == 0)
		{
			instance = new MediaLibrary(context.getApplicationContext());
		}
		refCount++;
	}

	public static synchronized void release()
	{
		if (refCount == 0)
			return;

		refCount--;
		if (refCount == 0 && instance != null)
		{
			final MediaLibraryHelper closingHelper = instance.helper;
			instance.executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (closingHelper)
					{
						closingHelper.close();
					}
				}
			});
			instance.executor.shutdown();
			instance = null;
		}
	}

	public static synchronized MediaLibrary getInstance()
	{
		return instance;
	}

	public Operation createOperation()
	{
		return new Operation();
	}

	public int getActiveThreadCount()
	{
		return ((ThreadPoolExecutor) executor).getActiveCount();
	}

	/**
	 * Frees the uniquing caches when the system runs low on memory.
	 */
	public void trimCache(int level)
	{
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
		{
			synchronized (helper)
			{
				helper.resetCaches();
			}
		}
	}

	/**
	 * Records the time of the last change that a scan brought in.
	 */
	public void touchTimestamp()
	{
		PreferenceStore.putLong("media_library_timestamp", System.currentTimeMillis());
	}

	// ------------------------------------------------------------------------
	// | Queries

	private static Class<?> entityClassForType(int type)
	{
		switch (type)
		{
			case 0:
				return MediaItem.class;
			case 1:
				return MediaItemGroup.class;
			case 2:
				return ShareParticipant.class;
			case 3:
				return Notification.class;
			case 4:
				return SharedFromEvent.class;
			case 5:
				return SharedToEvent.class;
			default:
				throw new IllegalArgumentException("unknown query type: " + type);
		}
	}

	/**
	 * Runs the query on the calling thread. The list holds the entity class of the query's type.
	 */
	@SuppressWarnings("rawtypes")
	public List executeBlockingQuery(MediaQuery query)
	{
		List<MediaEntity2> results = new ArrayList<MediaEntity2>();
		Class<?> entityClass = entityClassForType(query.getType());

		synchronized (helper)
		{
			Cursor cursor = helper.queryMedia(query);
			try
			{
				while (cursor.moveToNext())
				{
					MediaEntity2 entity = helper.readEntity(cursor, entityClass);
					if (entity != null)
						results.add(entity);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return results;
	}

	public int countEntities(MediaQuery query)
	{
		synchronized (helper)
		{
			return helper.countMedia(query);
		}
	}

	public <T extends MediaEntity2> void executeQuery(MediaQuery query, MediaLibraryFetchListener<T> listener)
	{
		executeQueryAsync(query, 0, null, listener);
	}

	/**
	 * Runs the query on the library's worker and reports to the listener there. An aborted
	 * operation reports an AbortedException instead of results.
	 */
	public <T extends MediaEntity2> void executeQueryAsync(final MediaQuery query, int priority, final Operation operation, final MediaLibraryFetchListener<T> listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void run()
			{
				List<T> results = null;
				Exception error = null;
				try
				{
					if (operation != null)
						operation.checkAborted();
					results = executeBlockingQuery(query);
					if (operation != null)
						operation.checkAborted();
				}
				catch (Exception e)
				{
					error = e;
					results = null;
				}
				listener.onQueryComplete(MediaLibrary.this, query, results, error);
			}
		});
	}

	/**
	 * Fills the group's items from the library, keeping those on the given devices.
	 */
	public void fillGroupItems(MediaItemGroup group, MediaQuery query, List<String> includedDeviceIds, Operation operation)
	{
		List<MediaEntity2> entries;
		synchronized (helper)
		{
			entries = helper.queryGroupItems(group.getObjectID(), query != null ? query : new MediaQuery(0));
		}

		List<MediaItem> items = new ArrayList<MediaItem>(entries.size());
		for (MediaEntity2 entry : entries)
		{
			MediaItem item = (MediaItem) entry;
			if (includedDeviceIds == null || includedDeviceIds.contains(item.getDeviceID()))
				items.add(item);
		}
		group.setItems(items);
	}

	/**
	 * The stored values of the entity, read again from the database.
	 */
	public PropertyMap getValues(MediaEntity2 entity)
	{
		synchronized (helper)
		{
			return helper.readProperties(entity);
		}
	}

	// ------------------------------------------------------------------------
	// | Saving and deleting

	/**
	 * Writes the entity on the library's worker: new entities are inserted, stored ones updated;
	 * a group's items are stored as its entries.
	 */
	public void saveEntity(final MediaEntity2 entity, final MediaLibrarySaveListener listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Exception error = null;
				try
				{
					boolean added;
					synchronized (helper)
					{
						added = writeEntity(entity);
						if (entity instanceof MediaItemGroup)
							writeGroupEntries((MediaItemGroup) entity);
					}
					List<MediaEntity2> list = new ArrayList<MediaEntity2>(1);
					list.add(entity);
					MediaLibraryNotification.notifyChanged(added ? null : list, added ? list : null, null, MediaLibrary.this, null);
				}
				catch (Exception e)
				{
					RtLogger.errorWithThrowable(LOG_CHANNEL, "save failed", e);
					error = e;
				}
				if (listener != null)
					listener.mediaLibraryDidSave(MediaLibrary.this, error);
			}
		});
	}

	/**
	 * @return true when the entity was inserted, false when it was updated
	 */
	private boolean writeEntity(MediaEntity2 entity)
	{
		entity.prepareForSave();
		if (entity.getObjectID() == 0)
		{
			long objectId = helper.insertEntity(entity, false);
			entity.setObjectID(objectId);
			return true;
		}
		helper.updateEntity(entity);
		return false;
	}

	/**
	 * Replaces the group's entries with its current items, in order. Items not yet stored are
	 * stored first.
	 */
	private void writeGroupEntries(MediaItemGroup group)
	{
		List<MediaItem> items = group.getItems(false);
		List<Long> groupIds = new ArrayList<Long>(1);
		groupIds.add(group.getObjectID());
		helper.deleteMediaGroupEntries(groupIds);

		int index = 0;
		for (MediaItem item : items)
		{
			if (item.getObjectID() == 0)
			{
				MediaItem stored = findStoredItem(item);
				if (stored != null)
					item.setObjectID(stored.getObjectID());
				else
					writeEntity(item);
			}
			helper.insertGroupRelation(group.getObjectID(), item.getObjectID(), index++);
		}
	}

	private MediaItem findStoredItem(MediaItem item)
	{
		if (item.getPersistentID() == null || item.getDeviceID() == null)
			return null;
		List<?> found = executeBlockingQuery(MediaQuery.forPersistentAndDeviceId(item.getPersistentID(), item.getDeviceID()));
		return found.isEmpty() ? null : (MediaItem) found.get(0);
	}

	public void deleteEntity(MediaEntity2 entity)
	{
		List<MediaEntity2> list = new ArrayList<MediaEntity2>(1);
		list.add(entity);
		deleteEntities(list);
	}

	/**
	 * Deletes the entities on the calling thread.
	 */
	public <T extends MediaEntity2> void deleteEntities(List<T> entities)
	{
		List<T> removed = new ArrayList<T>(entities.size());
		synchronized (helper)
		{
			for (T entity : entities)
			{
				if (entity.getObjectID() == 0)
					continue;
				helper.deleteMediaEntity(entity);
				removed.add(entity);
			}
		}
		MediaLibraryNotification.notifyChanged(null, null, removed, this, null);
	}

	/**
	 * Deletes the entities on the library's worker and then calls the listener.
	 */
	public <T extends MediaEntity2> void deleteEntities(final List<T> entities, final MediaLibrarySaveListener listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Exception error = null;
				try
				{
					deleteEntities(entities);
				}
				catch (Exception e)
				{
					error = e;
				}
				if (listener != null)
					listener.mediaLibraryDidSave(MediaLibrary.this, error);
			}
		});
	}

	/**
	 * Deletes every entity that the query matches, on the calling thread.
	 */
	@SuppressWarnings("unchecked")
	public void deleteEntities(MediaQuery query)
	{
		List<MediaEntity2> removed = executeBlockingQuery(query);
		synchronized (helper)
		{
			helper.deleteMedia(query);
			helper.evictEntities(removed);
		}
		MediaLibraryNotification.notifyChanged(null, null, removed, this, null);
	}

	/**
	 * Applies the updates to every entity that the query matches, on the calling thread.
	 */
	@SuppressWarnings("unchecked")
	public void applyUpdates(MediaQuery query, List<UpdateOperation> operations)
	{
		List<MediaEntity2> changed;
		synchronized (helper)
		{
			helper.updateMedia(query, operations);
			changed = executeBlockingQuery(query);
			helper.evictEntities(changed);
		}
		MediaLibraryNotification.notifyChanged(changed, null, null, this, null);
	}

	public void applyUpdates(final MediaQuery query, final List<UpdateOperation> operations, final MediaLibrarySaveListener listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Exception error = null;
				try
				{
					applyUpdates(query, operations);
				}
				catch (Exception e)
				{
					error = e;
				}
				if (listener != null)
					listener.mediaLibraryDidSave(MediaLibrary.this, error);
			}
		});
	}

	// ------------------------------------------------------------------------
	// | Reconciliation

	/**
	 * Brings the library in line with changes found on a device: the removed items and groups
	 * are deleted, the given items and groups are inserted, or their stored copies (matched by
	 * persistent id) take over the listed properties (all properties when none are listed). Items
	 * are entered into the groups that their tag lists name.
	 * @param mode passed on as the argument of the change notification
	 * @return bit 4 set when the library changed
	 */
	public int reconcileChangesForDevice(String deviceId, List<? extends MediaItem> removedItems, List<? extends MediaItem> items,
			List<? extends MediaEntity> removedGroups, List<? extends MediaEntity> groups, Set<MediaProperty> properties,
			int mode, Operation operation) throws AbortedException
	{
		Operation op = (operation != null) ? operation : createOperation();
		op.begin();
		try
		{
			int flags = 0;
			synchronized (helper)
			{
				groupPositions.clear();
				if (removedItems != null)
					flags |= removeStored(new ArrayList<MediaEntity2>(removedItems), op);
				if (removedGroups != null)
					flags |= removeStored(new ArrayList<MediaEntity2>(removedGroups), op);

				Map<String, MediaItemGroup> groupsByPid = new HashMap<String, MediaItemGroup>();
				if (groups != null)
				{
					for (MediaEntity entity : groups)
					{
						MediaItemGroup group = (MediaItemGroup) entity;
						flags |= reconcileEntity(deviceId, group, storedGroup(deviceId, group), properties, op);
						groupsByPid.put(group.getPersistentID(), group);
					}
				}

				if (items != null)
				{
					for (MediaItem item : items)
					{
						op.checkAborted();
						flags |= reconcileEntity(deviceId, item, findStoredItemOnDevice(deviceId, item), properties, op);
						flags |= enterInGroups(deviceId, item, groupsByPid);
					}
				}
			}
			return flags;
		}
		finally
		{
			op.end(Integer.valueOf(mode));
		}
	}

	/**
	 * Like reconcileChangesForDevice, with the given items and groups being all that the device
	 * holds: stored entities of the device that are not among them are deleted.
	 */
	public int reconcileDevice(String deviceId, Collection<? extends MediaItem> items, Collection<? extends MediaItemGroup> groups,
			Set<MediaProperty> properties, int mode, Operation operation) throws AbortedException
	{
		Operation op = (operation != null) ? operation : createOperation();
		List<MediaEntity2> stale = new ArrayList<MediaEntity2>();

		Set<String> itemPids = new HashSet<String>();
		if (items != null)
		{
			for (MediaItem item : items)
				itemPids.add(item.getPersistentID());
		}
		stale.addAll(staleEntities(0, deviceId, itemPids));

		Set<String> groupPids = new HashSet<String>();
		if (groups != null)
		{
			for (MediaItemGroup group : groups)
				groupPids.add(group.getPersistentID());
		}
		stale.addAll(staleEntities(1, deviceId, groupPids));

		op.begin();
		int flags;
		try
		{
			synchronized (helper)
			{
				flags = removeStored(stale, op);
			}
		}
		finally
		{
			op.end(Integer.valueOf(mode));
		}

		return flags | reconcileChangesForDevice(deviceId, null,
				items != null ? new ArrayList<MediaItem>(items) : null, null,
				groups != null ? new ArrayList<MediaItemGroup>(groups) : null,
				properties, mode, operation);
	}

	/**
	 * Replaces the device's entities with the given items and the groups their tag lists name.
	 */
	public int reconcileNestedRelationships(String deviceId, List<? extends MediaItem> items, Collection<? extends MediaItemGroup> groups,
			Set<MediaProperty> properties, int mode, Operation operation) throws AbortedException
	{
		return reconcileDevice(deviceId, items, groups, properties, mode, operation);
	}

	/**
	 * Stores stories with their items as entries. A story that is stored under the given type and
	 * subtype with the same global persistent id is replaced by it.
	 */
	public int reconcileStories(List<? extends MediaEntity> stories, List<? extends MediaEntity> removedStories, int groupType,
			int groupSubtype, int mode, Operation operation) throws AbortedException
	{
		Operation op = (operation != null) ? operation : createOperation();
		op.begin();
		try
		{
			int flags = 0;
			synchronized (helper)
			{
				if (removedStories != null)
					flags |= removeStored(new ArrayList<MediaEntity2>(removedStories), op);

				for (MediaEntity entity : stories)
				{
					op.checkAborted();
					MediaItemGroup story = (MediaItemGroup) entity;

					if (story.getObjectID() == 0)
					{
						MediaItemGroup stored = storedStory(story, groupType, groupSubtype);
						if (stored != null)
							story.setObjectID(stored.getObjectID());
					}

					boolean added = writeEntity(story);
					writeGroupEntries(story);

					List<MediaEntity2> list = new ArrayList<MediaEntity2>(1);
					list.add(story);
					if (added)
						MediaLibraryNotification.notifyAdded(list, Integer.valueOf(mode), op);
					else
						MediaLibraryNotification.notifyChanged(list, null, null, Integer.valueOf(mode), op);
					flags |= 4;
				}
			}
			return flags;
		}
		finally
		{
			op.end(Integer.valueOf(mode));
		}
	}

	@SuppressWarnings("unchecked")
	private List<MediaEntity2> staleEntities(int type, String deviceId, Set<String> keptPids)
	{
		MediaQuery query = new MediaQuery(type);
		query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
		query.setSorted(false);

		List<MediaEntity2> stale = new ArrayList<MediaEntity2>();
		for (MediaEntity2 entity : (List<MediaEntity2>) executeBlockingQuery(query))
		{
			if (!keptPids.contains(((MediaEntity) entity).getPersistentID()))
				stale.add(entity);
		}
		return stale;
	}

	private int removeStored(List<MediaEntity2> entities, Operation op) throws AbortedException
	{
		List<MediaEntity2> removed = new ArrayList<MediaEntity2>();
		for (MediaEntity2 entity : entities)
		{
			op.checkAborted();
			MediaEntity2 stored = entity;
			if (stored.getObjectID() == 0 && entity instanceof MediaItem)
				stored = findStoredItem((MediaItem) entity);
			if (stored == null || stored.getObjectID() == 0)
				continue;
			helper.deleteMediaEntity(stored);
			removed.add(stored);
		}
		MediaLibraryNotification.notifyRemoved(removed, this, op);
		return removed.isEmpty() ? 0 : 4;
	}

	private MediaItem findStoredItemOnDevice(String deviceId, MediaItem item)
	{
		List<?> found = executeBlockingQuery(MediaQuery.forPersistentAndDeviceId(item.getPersistentID(), deviceId));
		return found.isEmpty() ? null : (MediaItem) found.get(0);
	}

	private MediaItemGroup storedGroup(String deviceId, MediaItemGroup group)
	{
		MediaQuery query = new MediaQuery(1);
		query.addPredicate(new MediaPropertyPredicate(group.getPersistentID(), MediaEntity.PROPERTY_PERSISTENT_ID, 0));
		query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
		List<?> found = executeBlockingQuery(query);
		return found.isEmpty() ? null : (MediaItemGroup) found.get(0);
	}

	private MediaItemGroup storedStory(MediaItemGroup story, int groupType, int groupSubtype)
	{
		if (story.getGlobalPersistentID() == null)
			return null;
		MediaQuery query = new MediaQuery(1);
		query.addPredicate(new MediaPropertyPredicate(story.getGlobalPersistentID(), MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupType), MediaItemGroup.PROPERTY_GROUP_TYPE, 0));
		query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupSubtype), MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 0));
		List<?> found = executeBlockingQuery(query);
		return found.isEmpty() ? null : (MediaItemGroup) found.get(0);
	}

	/**
	 * Inserts the entity, or copies the listed properties onto its stored copy and updates that.
	 */
	private int reconcileEntity(String deviceId, MediaEntity entity, MediaEntity stored, Set<MediaProperty> properties, Operation op)
	{
		List<MediaEntity2> list = new ArrayList<MediaEntity2>(1);
		if (entity.getDeviceID() == null)
			entity.setDeviceID(deviceId);

		if (stored == null)
		{
			entity.setObjectID(0);
			writeEntity(entity);
			list.add(entity);
			MediaLibraryNotification.notifyAdded(list, this, op);
			return 4;
		}

		entity.setObjectID(stored.getObjectID());
		if (stored == entity)
			return 0;

		boolean changed = false;
		Iterable<MediaProperty> keys = (properties != null) ? properties : entity.getValues();
		for (MediaProperty property : keys)
		{
			Object value = entity.getValueForProperty(property);
			if (!MediaEntity2.equal(value, stored.getValueForProperty(property)))
			{
				stored.setValueForProperty(value, property);
				changed = true;
			}
		}
		if (!changed)
			return 0;

		writeEntity(stored);
		list.add(stored);
		MediaLibraryNotification.notifyChanged(list, null, null, this, op);
		return 4;
	}

	/**
	 * Enters the item into each group named in its tag list, among the given groups or the
	 * stored groups of the device.
	 */
	private int enterInGroups(String deviceId, MediaItem item, Map<String, MediaItemGroup> groupsByPid)
	{
		int flags = 0;
		for (String groupPid : item.getTagList())
		{
			MediaItemGroup group = groupsByPid.get(groupPid);
			if (group == null)
			{
				MediaQuery query = new MediaQuery(1);
				query.addPredicate(new MediaPropertyPredicate(groupPid, MediaEntity.PROPERTY_PERSISTENT_ID, 0));
				query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
				List<?> found = executeBlockingQuery(query);
				if (found.isEmpty())
					continue;
				group = (MediaItemGroup) found.get(0);
				groupsByPid.put(groupPid, group);
			}
			Integer position = groupPositions.get(groupPid);
			int index = (position != null) ? position.intValue() : 0;
			helper.insertGroupRelation(group.getObjectID(), item.getObjectID(), index);
			groupPositions.put(groupPid, Integer.valueOf(index + 1));
			flags = 4;
		}
		return flags;
	}
}
