package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.util.HashMap;

/**
 * A device of the app itself that connects as soon as it is enabled and disconnects when it is
 * disabled or closed. It supports only entities of its own key, and no audio.
 */
public abstract class AutoConnectingDevice extends Device
{
  protected AutoConnectingDevice(Context context, int type, String key)
  {
    super(context, type, key, key, 1);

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
  public boolean supportsEntity(MediaEntity entity)
  {
    return getKey().equals(entity.getDeviceID());
  }

  @Override
  protected boolean supportsAudio(MediaItem item)
  {
    return false;
  }
}
