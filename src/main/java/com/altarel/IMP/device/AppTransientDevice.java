package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Holds media that exists only for the current session, such as items handed in by another app
 * or narrations being recorded. Its files live in the app's cache; it connects when enabled.
 */
public class AppTransientDevice extends Device
{
  public AppTransientDevice(Context context)
  {
    super(context, 16384, "app_transient", "app_transient", 1);

    setProperty(true, "dev.prop.autoconnect");
  }

  public void connect(HashMap<String, Object> params, ErrorListener listener)
  {
    if (getState() == 3)
      return;

    setState(3);

    if (listener != null)
      listener.onError(this, null);
  }

  public void disconnect()
  {
    if (getState() != 3)
      return;

    setState(0);
  }

  @Override
  protected void onPropertyChanged(Object value, String prop)
  {
    if (prop.equals("dev.prop.enabled"))
    {
      if (value == Boolean.TRUE && getProperty("dev.prop.autoconnect") == Boolean.TRUE)
        connect(null, null);
      else if (value != Boolean.TRUE)
        disconnect();
    }
  }

  @Override
  public void close() throws IOException
  {
    super.close();

    disconnect();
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
  public boolean supportsEntity(MediaEntity entity)
  {
    return getKey().equals(entity.getDeviceID());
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

  @Override
  protected boolean supportsAudio(MediaItem item)
  {
    return false;
  }
}
