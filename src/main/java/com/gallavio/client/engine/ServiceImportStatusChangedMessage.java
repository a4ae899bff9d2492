/*
 * Bus message carrying a service's import status string; the status is final and read through
 * getStatus.
 */
package com.gallavio.client.engine;

import com.gallavio.client.services.ServiceInfo;
import com.gallavio.util.bus.BusMessage;

public class ServiceImportStatusChangedMessage extends BusMessage {

    private final String status;

    public ServiceImportStatusChangedMessage(ServiceInfo serviceInfo, String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
