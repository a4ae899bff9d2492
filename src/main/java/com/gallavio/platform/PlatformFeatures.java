package com.gallavio.platform;

/**
 * Flags for the capabilities the platform offers.
 */
public interface PlatformFeatures {
    boolean isSyncSupported();

    boolean isPlaybackSupported();

    boolean isCastSupported();

    boolean isBackgroundAllowed();

    boolean isNotificationSupported();

}
