package com.altarel.IMP.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altarel.util.IMPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the configuration for the partner that the validated SDK key names. Until a key is
 * validated the standalone configuration is handed out; work that needs the partner's
 * configuration waits in runWhenReady.
 */
public final class AppConfigProvider
{
	private static final AppConfigProvider instance = new AppConfigProvider();

	private AppConfig appConfig;
	private boolean ready;
	private final List<Runnable> pending = new ArrayList<Runnable>();

	private AppConfigProvider()
	{
	}

	public static AppConfigProvider getInstance()
	{
		return instance;
	}

	public static AppConfig getAppConfig()
	{
		synchronized (instance)
		{
			if (instance.appConfig == null)
				instance.appConfig = new StandaloneAppConfig();
			return instance.appConfig;
		}
	}

	/**
	 * Chooses the configuration for the partner and runs the work that waited for it on the main
	 * thread.
	 */
	public static void setPartner(IMPUtil.ParentPartnerId partner)
	{
		List<Runnable> runnables;
		synchronized (instance)
		{
			instance.appConfig = (partner == IMPUtil.ParentPartnerId.PublicSDK) ? new StandaloneAppConfig() : new AppConfig(partner);
			instance.ready = true;
			runnables = new ArrayList<Runnable>(instance.pending);
			instance.pending.clear();
		}

		Handler handler = new Handler(Looper.getMainLooper());
		for (Runnable runnable : runnables)
			handler.post(runnable);
	}

	/**
	 * Runs at once when the partner is known, else as soon as setPartner is called.
	 */
	public void runWhenReady(Runnable runnable)
	{
		synchronized (this)
		{
			if (!ready)
			{
				pending.add(runnable);
				return;
			}
		}
		runnable.run();
	}

	public File getSignatureCacheDir(Context context, boolean create)
	{
		File dir = new File(context.getFilesDir(), "rt_signatures");
		if (create && !dir.exists())
			dir.mkdirs();
		return (create || dir.exists()) ? dir : null;
	}
}
