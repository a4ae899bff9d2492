/*
 * Backs the services screen that lists the user's connections. The constructor loads the services
 * into the screen and fetches the source context whose origins decide connection status. Pressing
 * a service opens its connection view when it is connected, or its settings otherwise. The
 * lifecycle callbacks are empty. The key of the last opened connection is kept for
 * getSelectedServiceName.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.messages.MessageResolver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.services.ServiceInfoHelper;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ServicesScreen;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MyConnectionsScreenController implements ViewLifecycle {

    /**
     * Set only by openServiceConnection, and null until a connected service has been opened.
     */
    private String selectedServiceName;
    private final ServicesScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final MessageResolver strings;
    private final ScreenNavigator screens;
    private final SourceContext connectionFilter;

    public MyConnectionsScreenController(ServicesScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.strings = controller.getCoreServices();
        this.screens = controller.getUiState();
        // This source context supplies the origins that isConnected matches services against.
        this.connectionFilter = controller.getContentStore().getSourceContext(2048);
        screen.setServices(ServiceInfoHelper.loadServices(controller));
    }

    /**
     * Sets the checked flag to the argument and only schedules a save instead of saving at once.
     */
    public void applyVersionFlag(boolean newVersionFlag) {
        if (newVersionFlag) {
            configuration.setMyConnectionsChecked(true);
        } else {
            configuration.setMyConnectionsChecked(false);
        }
        configuration.scheduleSave();
    }

    public String getHeaderTitle() {
        String template = strings.lookup("my_connections_header_title");
        String appName = strings.lookup("app_name");
        // Replaces every ${APP_NAME} placeholder in the header template with the app name.
        return StringUtils.replaceAllOccurrences(template, "${APP_NAME}", appName);
    }

    public String getMenuTitle() {
        return controller.getCoreServices().lookup("menu_my_connections");
    }

    public String getSelectedServiceName() {
        return selectedServiceName;
    }

    public void openServiceSettings(ServiceInfo service) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", service.getServiceKey());
        // Settings receive only the service key; unlike openServiceConnection, no parent view is
        // passed.
        screens.showScreen(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, screen, params);
    }

    public void openServiceConnection(ServiceInfo service) {
        selectedServiceName = service.getServiceKey();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", selectedServiceName);
        // The parent view is passed as the enum ordinal, so the receiving screen has to map it
        // back to a ScreenID.
        params.put("PARENT_VIEW_PARAM", Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID.ordinal());
        screens.showScreen(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }

    public void onServicePressed(ServiceInfo service) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("MyConnectionsScreenController", "servicePressed: " + service.getServiceKey());
        }
        if (isConnected(service)) {
            openServiceConnection(service);
        } else {
            openServiceSettings(service);
        }
    }

    public boolean isConnected(ServiceInfo serviceInfo) {
        // A null service is never connected. Otherwise the service must contain at least one of
        // the filter's origins.
        return serviceInfo != null && serviceInfo.containsAny(connectionFilter.getOrigins());
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume(ScreenContext screenContext) {

    }

    @Override
    public void onPause() {

    }
}
