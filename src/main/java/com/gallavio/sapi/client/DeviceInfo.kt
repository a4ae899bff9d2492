package com.gallavio.sapi.client

/**
 * Information about the device that will uniquely identify it.
 */
data class DeviceInfo(val deviceId: String, val deviceName: String)
