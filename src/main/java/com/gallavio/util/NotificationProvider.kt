package com.gallavio.util

import android.app.Notification

/**
 * An interface to create a notification.
 *
 * Implementations create and return a properly configured notification object.
 */
fun interface NotificationProvider {
    /**
     * Creates the [android.app.Notification] instance.
     *
     * @return a non null and configured notification
     */
    fun createNotification(): Notification
}
