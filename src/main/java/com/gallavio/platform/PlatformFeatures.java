package com.gallavio.platform;

/**
 * Flags for the capabilities the platform offers.
 */
public interface PlatformFeatures {
    boolean isNetworkConnected();

    boolean isWifiConnected();

    boolean isCastSupported();

    boolean isDisconnected();

    boolean isMobileConnected();

    /*
     * Whether a network is connected, under the names the callers use.
     */

    default boolean isConnected() {
        return isNetworkConnected();
    }

    default boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    default boolean isOnline() {
        return isNetworkConnected();
    }

    default boolean isAvailable() {
        return isNetworkConnected();
    }

    default boolean isEnabled() {
        return isNetworkConnected();
    }

    /**
     * Whether the connection runs over a roaming cell network.
     */
    default boolean isRoaming() {
        return isCastSupported();
    }

}
