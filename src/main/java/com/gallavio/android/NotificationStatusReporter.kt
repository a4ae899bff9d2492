/*
 * Publishes notification state as analytics user properties: one app-wide granted or denied value,
 * and on API 28 and later one value per channel keyed by its id. Each call overwrites these
 * properties with the current state.
 */
package com.gallavio.android

import android.content.Context
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.gallavio.analytics.AnalyticsRegistry

class NotificationStatusReporter {
    fun reportNotificationStatus(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            AnalyticsRegistry.monitor
                .setProperty("notification_main_status", "granted")
        } else {
            AnalyticsRegistry.monitor
                .setProperty("notification_main_status", "denied")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A channel counts as denied when its importance is IMPORTANCE_NONE or notifications
            // are off app-wide, so turning the app off marks every channel denied.
            manager.notificationChannels.forEach { channel ->
                if (channel.importance == NotificationManager.IMPORTANCE_NONE
                    || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    AnalyticsRegistry.monitor
                        .setProperty("notification_channel_${channel.id}", "denied")
                } else {
                    AnalyticsRegistry.monitor
                        .setProperty("notification_channel_${channel.id}", "granted")
                }

            }
        }
    }
    companion object
}
