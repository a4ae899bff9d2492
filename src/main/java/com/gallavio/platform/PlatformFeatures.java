package com.gallavio.platform;

/**
 * Flags for the capabilities the platform offers.
 */
public interface PlatformFeatures {
    boolean isSyncSupported();

    boolean isWifiConnected();

    boolean isCastSupported();

    boolean isDisconnected();

    boolean isMobileConnected();

    /*
     * Whether a network is connected, under the names the callers use.
     */

    default boolean isConnected() {
        return isSyncSupported();
    }

    default boolean isNetworkAvailable() {
        return isSyncSupported();
    }

    default boolean isOnline() {
        return isSyncSupported();
    }

    default boolean isAvailable() {
        return isSyncSupported();
    }

    default boolean isEnabled() {
        return isSyncSupported();
    }

    /**
     * Whether the connection runs over a roaming cell network.
     */
    default boolean isRoaming() {
        return isCastSupported();
    }

}
