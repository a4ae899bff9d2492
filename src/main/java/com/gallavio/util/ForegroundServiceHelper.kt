package com.gallavio.util

import android.app.Service
import android.os.Build

/**
 * A foreground service helper.
 *
 * @param service the service to handle as a foreground one.
 * @param notificationId the id of the notification for the service.
 * @param notificationProvider the provider for the notification.
 */
class ForegroundServiceHelper private constructor(
    private val service: Service,
    private val notificationId: Int,
    private val notificationProvider: NotificationProvider,
) {
    /**
     * Tracks the state for calls made without an id.
     */
    private var started: Boolean = false
    /**
     * Tracks the state separately for each id passed by callers.
     */
    private val startedIds: MutableSet<Int> = mutableSetOf()
    private val lock = Object()
    private fun isStarted(id: Int?): Boolean {
        // A null id reads the shared flag; otherwise only membership of that id counts.
        val result = id?.let { startedIds }?.contains(id) ?: started
        AppLogger.debug("ServiceHelper") { "isStarted for $id= $result" }
        return result
    }

    /**
     * Starts the foreground service with the provided notification.
     *
     * @param id the eventual id for the service
     */
    fun startForeground(id: Int? = null) {
        // The check and the start run under one lock, so concurrent calls with the same id start
        // the service once.
        synchronized(lock) {
            if (!isStarted(id)) {
                service.startForeground(notificationId, notificationProvider.createNotification())
                setStarted(id, true)
                AppLogger.debug("ServiceHelper") { "Foreground service started" }
            }
        }
    }

    private fun setStarted(id: Int?, value: Boolean) {
        id?.let {
            if (value) {
                startedIds.add(id)
            } else {
                startedIds.remove(id)
            }
        } ?: run {
            started = value
        }
    }

    /**
     * Stops the foreground service.
     *
     * @param removeNotification if true, the notification must be removed
     * @param id the eventual id for the service
     */
    fun stopForeground(removeNotification: Boolean, id: Int? = null) {
        synchronized(lock) {
            if (isStarted(id)) {
                // From N on, flag 1 removes the notification and 2 detaches it, keeping it shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    service.stopForeground(if (removeNotification) 1 else 2)
                } else {
                    @Suppress("DEPRECATION")
                    service.stopForeground(removeNotification)
                }
                // With an id, Android stops the service only if it is the most recent start id.
                id?.let {
                    service.stopSelf(it)
                    AppLogger.debug("ServiceHelper") { "Stopping self with startId $id" }
                } ?: run {
                    service.stopSelf()
                    AppLogger.debug("ServiceHelper") { "Stopping self without startId" }
                }
                // Cleared after stopping, so a repeated stop for the same id does nothing.
                setStarted(id, false)
                AppLogger.debug("ServiceHelper") { "Foreground service $id stopped" }
            }
        }
    }

    companion object Factory {
        fun create(
            service: Service,
            notificationId: Int,
            notificationProvider: NotificationProvider
        ) = ForegroundServiceHelper(service, notificationId, notificationProvider)
    }
}
