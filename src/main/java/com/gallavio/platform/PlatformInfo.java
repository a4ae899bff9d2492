package com.gallavio.platform;

/**
 * Information about the device and the platform the client runs on, as the configuration hands it
 * to the requests and the logs.
 */
public interface PlatformInfo {
    /**
     * The name under which the server lists this device.
     */
    String getPlatformName();

    String getModel();

    String getDeviceModel();

    String getManufacturer();

    String getOsVersion();

    String getTimezone();

    String getDeviceId();

    boolean isDesktop();

    /**
     * True when the screen is small enough that web pages should be shown in their reduced form.
     */
    boolean isReducedUi();
}
