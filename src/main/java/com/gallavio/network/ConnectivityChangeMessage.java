package com.gallavio.network;

import com.gallavio.util.bus.BusMessage;

/**
 * A message informing the interested objects that the connectivity has changed.
 */
public class ConnectivityChangeMessage extends BusMessage {

    private final NetworkStatus status;

    public ConnectivityChangeMessage(NetworkStatus status) {
        this.status = status;
    }

    public NetworkStatus getStatus() {
        return status;
    }
}
