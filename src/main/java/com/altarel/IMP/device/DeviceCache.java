package com.altarel.IMP.device;

import java.util.HashMap;

public class DeviceCache
{
  private HashMap<String, ?> entries = null;

  private static DeviceCache clearCache;

  public synchronized static void clearCache()
  {
    try
    {
      DeviceCache.getInstance().clear();
      clearCache = null;
    }
    catch (Exception e)
    {
    }
  }

  DeviceCache()
  {
    entries = new HashMap<String, Object>();
  }

  public synchronized static DeviceCache getInstance()
  {
    if (clearCache == null)
    {
      clearCache = new DeviceCache();
    }

    return clearCache;
  }

  /**
   * @exclude clear all cached entries
   */
  public synchronized void clear()
  {
    entries.clear();
  }
}
