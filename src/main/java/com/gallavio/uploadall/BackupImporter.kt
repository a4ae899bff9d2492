package com.gallavio.uploadall

import com.gallavio.android.media2.MediaSourcePlugin
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.UnprotectedItemsNotifier
import com.gallavio.client.source.scanner.MediaScannerOptions
import com.gallavio.util.DisposableUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * This is content importer scheduler, which is based on performing filescan within each
 * source being imported
 */
class BackupImporter(
    private val checker: FirstSyncChecker,
    private val controller: Controller,
) : ImportScheduler {

    /**
     * This method schedules synchronization
     */
    override fun scheduleSync(): Disposable {
        // Runs only when isFirstSync emits true; otherwise the filter completes empty and the
        // completion callback still resets the flag.
        val sync =
            /* 1. first check if we are in a first sync or not,
             * 2. Check also if the cloud is empty */
            checker.isFirstSync()
            .filter { it }//True in case it's first sync
        .subscribeOn(Schedulers.io())
            .flatMapCompletable { firstSync ->
                checker.isCloudEmpty()
                    .filter { it }
                    .flatMapCompletable {
                        // 3. then perform a full scan
                            performFirstScan()
                    }.andThen(mediaScan(firstSync))
            }
            // 4. when scheduled synchronization completes, then reset the first sync flag
            .subscribe({
                // Runs after any completed chain, including when nothing was scanned, so the
                // first-sync flag is cleared once this pipeline finishes without error.
                checker.resetFirstSync()
            }, DisposableUtils.LOG_ERROR)

        // Callers must keep this handle to dispose the pending work.
        return sync
    }

    override fun scheduleFirstScan(): Disposable {
        // Unlike scheduleSync, this skips the first-sync and server checks and always runs the
        // unprotected-items scan afterwards.
        return performFirstScan()
            .subscribeOn(Schedulers.io())
            .andThen(mediaScan(true))
            .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR)
    }

    /**
     * Runs the first scan on every active media source that has a scanner
     */
    private fun performFirstScan(): Completable {
        val registry = controller.refreshablePluginManager
        // Only sources that have a scanner and are MediaSourcePlugin instances are scanned; their
        // data directories are initialised first.
        return Observable.fromIterable(registry.activeSources)
            .filter { it.scanner != null }
            .filter { it is MediaSourcePlugin }
            .map { it as MediaSourcePlugin }
            .doOnNext { it.initDataDirectories() }
            .flatMapCompletable(this::performFirstScanForSource)
    }

    private fun performFirstScanForSource(source: MediaSourcePlugin): Completable {
        val scanner = source.scanner
        // Checked again because scanner is read a second time and may be null now.
        if (scanner != null) {
            val importMode = source.importMode
            // Sources whose import mode is none finish at once without scanning.
            if (importMode.isImportNone().not()) {
                val options = MediaScannerOptions()
                options.isEnabled = true
                options.importMode = importMode
                return scanner.scan(options)
            }
        }
        return Completable.complete()
    }

    private fun mediaScan(hasItemsToSync: Boolean): Completable {
        // When false, the notifier is never created and nothing is scanned.
        return if (hasItemsToSync) {
            UnprotectedItemsNotifier(controller).mediaScan()
        } else {
            Completable.complete()
        }
    }
}
