/*
 * Prepares the sticker groups from cloud sticker categories and reports progress to listeners as
 * PREPARING, READY or ERROR. The first acquire creates a single reference-counted instance, and
 * release disposes it when the count reaches zero. Creating it starts refreshCloudStickers, which
 * either builds from the categories cached in PreferenceStore or downloads a fresh list first.
 * Download results arrive in onDownloadComplete, which caches them and starts the build. The build
 * result arrives in onStickersLoaded, which publishes the groups to StickerRegistry and sets the
 * final state.
 */
package com.altarel.IMP.stickers;

import android.content.Context;

import com.altarel.IMP.activity.photocollageeditor.StickerRegistry;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.StickerGroup;
import com.altarel.util.NetworkStateReceiver;
import com.altarel.util.RtLogger;

import app.curation.StickerGroupLoader;
import app.curation.StickersDownloadTask;

import java.util.ArrayList;

public class CloudStickersManager implements StickersDownloadTask.Listener, StickerGroupLoader.StickerLoadListener
{
	public enum State
	{
		PREPARING, READY, ERROR
	}

	public interface StateListener
	{
		void onStateChanged(State newState);
	}

	private final ArrayList<StateListener> listeners = new ArrayList<StateListener>();

	/**
	 * Preference keys for the expiry time in milliseconds, the cached category list, and a flag
	 * that is true only after a completed download stored that list.
	 */
	private static final String PREF_EXP_DATE = "CloudStickersManager.prefs.expDate";
	private static final String PREF_CACHE_STICKER_CATEGORIES = "CloudStickersManager.prefs.cashedCategories";
	private static final String PREF_IS_CACHE_STRUCT_VALID = "CloudStickersManager.prefs.isStructValid";

	/**
	 * Volatile so attachListener can read it outside the lock that setState writes it under.
	 */
	private volatile State state = State.PREPARING;
	private final Object lock = new Object();

	private static int refCount;
	private static CloudStickersManager instance;
	private StickersDownloadTask downloadTask;
	private StickerGroupLoader buildTask;

	public CloudStickersManager(Context context)
	{
		refreshCloudStickers(context);
	}

	public static synchronized void acquire(Context context)
	{
		if (refCount == 0)
		{
			instance = new CloudStickersManager(context);
		}

		++refCount;
	}

	public static synchronized void release()
	{
		--refCount;
		// Using <= and resetting to 0 keeps extra release calls from driving the count negative,
		// so the next acquire creates a fresh instance.
		if (refCount <= 0)
		{
			if (instance != null)
			{
				try
				{
					instance.dispose();
				}
				catch (Exception e)
				{
					RtLogger.errorWithThrowable("RP-RealTimes", "Error closing stickers manager ", e);
				}
			}
			refCount = 0;
			instance = null;
		}
	}

	public static synchronized void addListener(StateListener listener)
	{
		if (instance != null)
		{
			instance.attachListener(listener);
		}
	}

	public static synchronized void removeListener(StateListener listener)
	{
		if (instance != null)
		{
			instance.detachListener(listener);
		}
	}

	private void attachListener(StateListener listener)
	{
		listeners.add(listener);

		// A newly attached listener is told the current state at once, so it does not miss a state
		// set before it registered.
		listener.onStateChanged(state);
	}

	private void detachListener(StateListener listener)
	{
		listeners.remove(listener);
	}

	private void dispose()
	{
		listeners.clear();

		if (downloadTask != null)
		{
			downloadTask.cancel(true);
			downloadTask = null;
		}

		if (buildTask != null)
		{
			buildTask.cancel(true);
			buildTask = null;
		}

	}

	private void refreshCloudStickers(Context context)
	{
		log("refreshCloudStickers");

		// load cached categories
		final ArrayList<StickerCategory> cachedCategories = (ArrayList<StickerCategory>)PreferenceStore.getObject(PREF_CACHE_STICKER_CATEGORIES, new ArrayList<StickerCategory>());

		// check expiration date
		final long expDate = PreferenceStore.getLong(PREF_EXP_DATE, 0);
		// An expiry of 0, the default, always counts as expired.
		final boolean isExpired = expDate < System.currentTimeMillis();

		final boolean hasCache = !cachedCategories.isEmpty() && PreferenceStore.getBoolean(PREF_IS_CACHE_STRUCT_VALID, false);

		// A fresh cache builds directly; when offline, a stale cache is still used, and with no
		// cache the state is ERROR; when online, the valid flag is cleared and a download starts,
		// with the cached categories passed to the task.
		if (hasCache && !isExpired)
		{
			startBuild(cachedCategories);
		}
		else if (!NetworkStateReceiver.isNetworkConnected(context))
		{
			if (hasCache) // is expired - but work with it anyway
			{
				startBuild(cachedCategories);
			}
			else
			{
				setState(State.ERROR);
			}
		}
		else
		{
			PreferenceStore.putBoolean(PREF_IS_CACHE_STRUCT_VALID, false);

			downloadTask = new StickersDownloadTask(this);
			downloadTask.execute(cachedCategories);
		}
	}

	private void startBuild(ArrayList<StickerCategory> categories)
	{
		log("buildStickerGroups");

		if (categories != null && !categories.isEmpty())
		{
			buildTask = new StickerGroupLoader(this);
			buildTask.execute(categories);
		}
		else
		{
			// With nothing to build, this reports ERROR at once through the same path as a failed
			// build.
			onStickersLoaded(null, false);
		}
	}

	// ==== Download task ======

	@Override
	public void onDownloadStarting()
	{
		try
		{
			PreferenceStore.putObject(PREF_CACHE_STICKER_CATEGORIES, null);
			PreferenceStore.putBoolean(PREF_IS_CACHE_STRUCT_VALID, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadComplete(ArrayList<StickerCategory> categories, long expiryDate)
	{
		log("Completed download - " + (categories != null));

		if (categories != null)
		{
			PreferenceStore.putLong(PREF_EXP_DATE, expiryDate);
			PreferenceStore.putObject(PREF_CACHE_STICKER_CATEGORIES, categories);
			PreferenceStore.putBoolean(PREF_IS_CACHE_STRUCT_VALID, true);

			startBuild(categories);
		}
		else
		{
			// Expiry 0 makes the next refresh treat whatever cache remains as expired.
			PreferenceStore.putLong(PREF_EXP_DATE, 0L);
            categories = (ArrayList<StickerCategory>)PreferenceStore.getObject(PREF_CACHE_STICKER_CATEGORIES, new ArrayList<StickerCategory>());
			startBuild(categories);
		}

		downloadTask = null;
	}

	// ==== Build task - creates the sticker groups from the categories ======

	@Override
	public void onStickersLoaded(ArrayList<StickerGroup> groups, boolean isCancelled)
	{
		log("Completed building - " + (groups != null ? groups.size() : "0"));

		if (!isCancelled && groups != null)
		{
			synchronized (lock)
			{
				StickerRegistry.setGroups(groups);
				setState(State.READY);
			}
		}
		else
		{
			if (isCancelled)
			{
				// A cancelled build drops the cache and its valid flag, so the next refresh cannot
				// reuse it.
				PreferenceStore.putObject(PREF_CACHE_STICKER_CATEGORIES, null);
				PreferenceStore.putBoolean(PREF_IS_CACHE_STRUCT_VALID, false);
			}
			setState(State.ERROR);
		}

		buildTask = null;
	}


	private void setState(State newState)
	{
		synchronized (lock)
		{
			log("Update state - " + newState.name());

			state = newState;
		}

		// Listeners are called after the lock is released, on the thread that called setState.
		for (StateListener listener : listeners)
		{
			listener.onStateChanged(newState);
		}
	}

	private void log(String msg)
	{
	}
}
