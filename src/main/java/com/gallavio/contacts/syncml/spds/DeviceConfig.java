package com.gallavio.contacts.syncml.spds;

/**
 * The identity of this device towards the servers it syncs with.
 */
public interface DeviceConfig {

    String getDeviceId();

    void setDeviceId(String deviceId);
}
