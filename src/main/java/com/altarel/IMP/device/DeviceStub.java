/*
 * Public class in the device package with no fields or methods.
 */
package com.altarel.IMP.device;

public class DeviceStub {
}
