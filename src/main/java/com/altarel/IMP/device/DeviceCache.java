/*
 * Keeps one lazily created cache map behind synchronized static access. clearCache empties the
 * current map and drops the singleton, so the next getInstance call builds a fresh one; any
 * exception during this is swallowed.
 */
package com.altarel.IMP.device;

import java.util.HashMap;

public class DeviceCache
{
  private HashMap<String, ?> entries = null;

  private static DeviceCache instance;

  public synchronized static void clearCache()
  {
    try
    {
      DeviceCache.getInstance().clear();
      instance = null;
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
    if (instance == null)
    {
      instance = new DeviceCache();
    }

    return instance;
  }

  /**
   * @exclude clear all cached entries
   */
  public synchronized void clear()
  {
    entries.clear();
  }
}
