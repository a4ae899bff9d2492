package com.gallavio.platform;

/**
 * Supplies the user agent, app version and platform name.
 */
public interface PlatformEnvironment {
    String getUserAgent();
    String getAppVersion();
    String getPlatformName();
}
