package com.gallavio.network;

/**
 * Defines all the relevant states for network monitoring.
 *
 * A {@link NetworkStatus} reports if the device is connected or not. Moreover,
 * it distinguishes between WiFi and 3G networks.
 */
public enum NetworkStatus {

    /**
     * The device is connected to WiFi.
     */
    CONNECTED_WIFI,

    /**
     * The device is connected to 3G (or higher family).
     */
    CONNECTED_3G,
    /**
     * The device is roaming.
     */
    CONNECTED_ROAMING,
    /**
     * The device is not connected.
     */
    DISCONNECTED;

    public boolean isConnected() {
        return !isDisconnected();
    }

    public boolean isDisconnected() {
        return DISCONNECTED == this;
    }
}
