package com.altarel.IMP.device;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * Finds devices and hands each one to its listener, the device manager. Subclasses look for
 * devices in start and report each with notifyDevice.
 */
public abstract class DeviceNotifier implements Closeable
{
  /**
   * Receives each device that a notifier reports.
   */
  public interface DeviceListener
  {
    void onDeviceChanged(DeviceNotifier worker, Device device);
  }

  private final Context context;
  private volatile DeviceListener listener;

  public DeviceNotifier(Context context)
  {
    this.context = context;
  }

  public Context getContext()
  {
    return context;
  }

  public void setListener(DeviceListener listener)
  {
    this.listener = listener;
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  /**
   * Without a listener, or for a null device, nothing is reported.
   */
  protected void notifyDevice(Device device)
  {
    DeviceListener l = listener;
    if (l != null && device != null)
    {
      l.onDeviceChanged(this, device);
    }
  }

  @Override
  public void close() throws IOException
  {
    listener = null;
  }
}
