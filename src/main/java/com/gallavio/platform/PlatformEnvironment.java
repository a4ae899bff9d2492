package com.gallavio.platform;

/**
 * Supplies the user agent, device manufacturer and platform name.
 */
public interface PlatformEnvironment {
    String getUserAgent();
    String getManufacturer();
    String getPlatformName();
}
