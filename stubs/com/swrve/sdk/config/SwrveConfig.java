/*
 * Stand-in for Swrve's configuration (the Swrve Android SDK, package com.swrve.sdk), which is not
 * served here. It only holds what the app sets. Only the members that the app calls are here.
 */
package com.swrve.sdk.config;

import com.swrve.sdk.SwrveNotificationConfig;

public class SwrveConfig {

    private SwrveStack selectedStack = SwrveStack.US;
    private SwrveNotificationConfig notificationConfig;

    public SwrveConfig() {
    }

    public void setSelectedStack(SwrveStack selectedStack) {
        this.selectedStack = selectedStack;
    }

    public SwrveStack getSelectedStack() {
        return selectedStack;
    }

    public void setNotificationConfig(SwrveNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public SwrveNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }
}
