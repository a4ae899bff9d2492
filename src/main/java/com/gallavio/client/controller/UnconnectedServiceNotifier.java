package com.gallavio.client.controller;

import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.services.ServiceInfoHelper;
import com.gallavio.util.AppLogger;

import java.util.Collection;

/**
 * Manages the Config action that fires a notification if the UI should show the "please connect a service" label.
 */
public class UnconnectedServiceNotifier extends ConfigAction {

    public UnconnectedServiceNotifier(Controller controller) {
        // The callback shows the notification asking the user to connect a service.
        super(controller, new Callback(() -> {
            AppLogger.info("UnconnectedServiceNotifier", () -> "Showing unconnected service notification");
            controller.getNotificationController().showMyConnectionsNotification();
        }));
    }

    private boolean hasServices() {
        Collection<ServiceInfo> services = ServiceInfoHelper.loadServices(controller);
        return !services.isEmpty();
    }


    private boolean isAnyServiceBusy() {
        // Services are loaded again here, separately from hasServices.
        for (ServiceInfo service : ServiceInfoHelper.loadServices(controller)) {
            if (isServiceBusy(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the action can be executed: the notification is enabled, no service
     * is busy and there is at least one service
     * @return true if the action is eligible to be called
     */
    @Override
    public boolean canExecute() {
        // The cheap configuration check runs first; services are loaded only when the notification
        // is enabled.
        return controller.getConfiguration().isUnconnectedServiceNotificationEnabled()
                && !isAnyServiceBusy()
                && hasServices();
    }

    private boolean isServiceBusy(ServiceInfo info) {
        // A service counts as busy when its authority is importing or updating; a null service is
        // not busy.
        return info != null &&
                ("importing".equals(info.getAuthority()) ||
                        "updating".equals(info.getAuthority()));
    }
}
