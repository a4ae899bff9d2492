package com.altarel.IMP.configuration;

import com.altarel.util.IMPUtil;

/**
 * Settings for the public SDK, used inside another app without a cloud account: media stays in
 * the app's sandbox, and a saved story is written out as a video instead of a library copy.
 */
public class StandaloneAppConfig extends AppConfig
{
	public StandaloneAppConfig()
	{
		super(IMPUtil.ParentPartnerId.PublicSDK);
	}

	@Override
	public boolean isSandboxMode()
	{
		return true;
	}

	@Override
	public boolean isCloudSyncEnabled()
	{
		return false;
	}

	@Override
	public boolean isNetworkRequired()
	{
		return false;
	}

	@Override
	public boolean savesRealtimesExportsToVideo()
	{
		return true;
	}
}
