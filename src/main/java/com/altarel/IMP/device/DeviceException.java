package com.altarel.IMP.device;

/**
 * Reports that a device could not serve a request, such as translating an item's URL.
 */
public class DeviceException extends Exception
{
  private static final long serialVersionUID = 1L;
}
