package com.gallavio.client.controller;

import android.os.Environment;

/**
 * Config action that shows the critical free-up-space notification when the device storage is
 * below the customization's critical threshold. The notification is shown at most once a day,
 * the time it was last shown being kept in the configuration.
 */
public class FreeUpSpaceCriticalNotifier extends ConfigAction {

    private static final long MIN_NOTIFICATION_INTERVAL_MS = 24L * 60 * 60 * 1000;

    public FreeUpSpaceCriticalNotifier(Controller controller) {
        super(controller, new Callback(() -> {
            controller.getNotificationController().showWelleZaCriticalNotification();
            controller.getConfiguration().setLastFreeUpSpaceNotificationTimestamp(System.currentTimeMillis());
        }));
    }

    @Override
    public boolean canExecute() {
        return configuration.isExpandPhoneAlertEnabled()
                && isStorageCritical()
                && System.currentTimeMillis() - configuration.getLastFreeUpSpaceNotificationTimestamp()
                        >= MIN_NOTIFICATION_INTERVAL_MS;
    }

    private boolean isStorageCritical() {
        long freeMb = Environment.getDataDirectory().getUsableSpace() / (1024 * 1024);
        return freeMb < controller.getCustomization().getFreeUpSpaceCriticalThresholdInMb();
    }
}
