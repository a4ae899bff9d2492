/*
 * Stand-in for Swrve's push notification settings (the Swrve Android SDK, package com.swrve.sdk),
 * which is not served here. It only holds what the app sets. Only the members that the app calls
 * are here.
 */
package com.swrve.sdk;

import android.app.Activity;
import android.app.NotificationChannel;

public class SwrveNotificationConfig {

    private final int iconDrawableId;
    private final int iconMaterialDrawableId;
    private final NotificationChannel defaultNotificationChannel;
    private final Class<? extends Activity> activityClass;

    private SwrveNotificationConfig(Builder builder) {
        this.iconDrawableId = builder.iconDrawableId;
        this.iconMaterialDrawableId = builder.iconMaterialDrawableId;
        this.defaultNotificationChannel = builder.defaultNotificationChannel;
        this.activityClass = builder.activityClass;
    }

    public int getIconDrawableId() {
        return iconDrawableId;
    }

    public int getIconMaterialDrawableId() {
        return iconMaterialDrawableId;
    }

    public NotificationChannel getDefaultNotificationChannel() {
        return defaultNotificationChannel;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public static class Builder {
        private final int iconDrawableId;
        private final int iconMaterialDrawableId;
        private final NotificationChannel defaultNotificationChannel;
        private Class<? extends Activity> activityClass;

        public Builder(int iconDrawableId, int iconMaterialDrawableId, NotificationChannel defaultNotificationChannel) {
            this.iconDrawableId = iconDrawableId;
            this.iconMaterialDrawableId = iconMaterialDrawableId;
            this.defaultNotificationChannel = defaultNotificationChannel;
        }

        public Builder activityClass(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public SwrveNotificationConfig build() {
            return new SwrveNotificationConfig(this);
        }
    }
}
