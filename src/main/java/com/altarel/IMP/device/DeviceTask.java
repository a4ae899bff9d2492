/*
 * Wraps one fixed device as a notifier; start sets the device's enabled property and at once
 * reports it to the listener through notifyDevice.
 */
package com.altarel.IMP.device;

import android.content.Context;

public class DeviceTask extends DeviceNotifier
{
  private Device device;

  public DeviceTask(Context context, Device device)
  {
    super(context);
    this.device = device;
  }

  @Override
  public void start()
  {
    if (device != null)
    {
      device.setProperty(true, "dev.prop.enabled");
    }
    notifyDevice(device);
  }

}
