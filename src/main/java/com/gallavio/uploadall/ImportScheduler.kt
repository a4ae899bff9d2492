/*
 * Schedules import work and returns a Disposable so callers can cancel it.
 */
package com.gallavio.uploadall

import io.reactivex.disposables.Disposable

interface ImportScheduler {
    fun scheduleSync(): Disposable

    fun scheduleFirstScan(): Disposable
}
