package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;

/**
 * Holds media that exists only for the current session, such as items handed in by another app
 * or narrations being recorded. Its files live in the app's cache; it connects when enabled.
 */
public class AppTransientDevice extends AutoConnectingDevice
{
  public AppTransientDevice(Context context)
  {
    super(context, 16384, "app_transient");
  }

  @Override
  public File getStorageDirectory(boolean create)
  {
    File dir = new File(getContext().getCacheDir(), "transient");
    if (create && !dir.exists())
      dir.mkdirs();
    return (create || dir.exists()) ? dir : null;
  }

  @Override
  protected boolean supportsPhoto(MediaItem item)
  {
    return false;
  }

  @Override
  protected boolean supportsVideo(MediaItem item)
  {
    return false;
  }
}
