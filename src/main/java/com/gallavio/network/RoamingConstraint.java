package com.gallavio.network;

/**
 * An enumeration defining the roaming constraint configured on this device.
 *
 * A {@link RoamingConstraint} reports if the device can connect to the network
 * when roaming.
 */
public enum RoamingConstraint {
    /**
     * Roaming is enabled.
     */
    ON,

    /**
     * Roaming is disabled.
     */
    OFF
}
