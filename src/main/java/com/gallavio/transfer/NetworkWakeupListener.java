/*
 * Callback for requesting a wakeup tied to a given network status.
 */
package com.gallavio.transfer;

import com.gallavio.network.NetworkStatus;

public interface NetworkWakeupListener {

    public void scheduleWakeup(NetworkStatus status);
}
