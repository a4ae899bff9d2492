/*
 * Starts the scan of each plugin that has a scanner and subscribes to all of them at once.
 * Completes when every scan completes and fails as soon as one scan errors.
 */
package com.gallavio.client.controller

import com.gallavio.client.source.BaseSyncSource
import com.gallavio.client.source.scanner.MediaScannerOptions
import io.reactivex.Completable
import io.reactivex.Observable

class PluginScanner(private val plugins: List<BaseSyncSource>) {

    fun scanAll(options: MediaScannerOptions): Completable =
        Observable.fromIterable(plugins)
            .filter { it.scanner != null }
            .flatMapCompletable { it.scanner.scan(options) }
}
