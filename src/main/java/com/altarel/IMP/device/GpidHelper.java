package com.altarel.IMP.device;

import com.altarel.util.RtLogger;

public class GpidHelper
{
  static public String buildGpidFromLong(String deviceId, long dbId)
  {
    if (deviceId != null && deviceId.length() > 0 && dbId > 0)
    {
      return buildGpid(deviceId, String.valueOf(dbId));
    }

    return null;
  }

  static public String buildGpid(String deviceId, String dbId)
  {
    String gpid = null;

    boolean validDeviceId = (deviceId != null) && (deviceId.length() > 0);
    boolean validDbId = (dbId != null) && (dbId.length() > 0);
    if (validDbId)
    {
      // A non-numeric dbId throws NumberFormatException here instead of returning null.
      long dbIdLong = Long.parseLong(dbId);
      if (dbIdLong <= 0)
      {
        validDbId = false;
      }
    }

    if (validDeviceId && validDbId)
    {
      gpid = "dnl://" + dbId + "/" + deviceId; // {DbID}/{DeviceID}
    }

    if (gpid == null)
    {
      RtLogger.error("RP-MediaAPIHelper", "Generated GPID is null");
    }

    return gpid;

  }

}
