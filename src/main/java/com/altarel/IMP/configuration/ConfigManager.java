package com.altarel.IMP.configuration;

/**
 * Which story features count as premium. Both stay premium: a story with a featured track outside
 * the free list, or without the watermark, is not free.
 */
public final class ConfigManager
{
	private static ConfigManager instance;

	private final boolean featuredTracksPremium = true;
	private final boolean watermarkRemovalPremium = true;

	private ConfigManager()
	{
	}

	public static synchronized ConfigManager getInstance()
	{
		if (instance == null)
			instance = new ConfigManager();
		return instance;
	}

	public boolean isFeaturedTracksPremium()
	{
		return featuredTracksPremium;
	}

	public boolean isWatermarkRemovalPremium()
	{
		return watermarkRemovalPremium;
	}
}
