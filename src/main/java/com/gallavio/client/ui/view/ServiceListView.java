/*
 * List view of ServiceInfo entries that can be cleared, filled one entry at a time or all at once,
 * or shown as empty.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.services.ServiceInfo;

import java.util.List;

public interface ServiceListView {

    void clear();

    void addService(ServiceInfo serviceInfo);

    void setServices(List<ServiceInfo> services);

    void showEmpty();
}
