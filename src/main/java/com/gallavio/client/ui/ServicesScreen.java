/*
 * Screen contract that receives the list of service descriptions it displays.
 */
package com.gallavio.client.ui;

import com.gallavio.client.services.ServiceInfo;

import java.util.Vector;

public interface ServicesScreen extends ScreenContext {

    void setServices(Vector<ServiceInfo> serviceInfos);
}
