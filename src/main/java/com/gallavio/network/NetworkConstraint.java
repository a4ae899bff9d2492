package com.gallavio.network;

/**
 * Defines when the transfers can take place.
 *
 * Note that the system does not allow to define generic constraints: constraints
 * in this file are the only one allowed.
 */
public enum NetworkConstraint {
    /**
     * Transfer can be done on any network.
     */
    ANY,

    /**
     * Transfers can be done ONLY on WIFI network. No transfer is possible on other
     * network types
     */
    WIFI_ONLY,
    /**
     * Large items can be uploaded ONLY on WIFI network. Small items can be uploaded
     * in any networks.
     */
    WIFI_ONLY_LARGE_ITEMS
}
