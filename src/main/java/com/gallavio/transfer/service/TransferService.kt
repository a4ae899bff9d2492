/*
 * Runs a transfer in a foreground service, once per start command, on a single worker thread.
 * onCreate starts the foreground state, builds the transfer and subscribes a pipeline. That
 * pipeline moves each start id from the subject to the worker thread, calls executePending there,
 * and passes the result and the start id to stopForeground. onStartCommand feeds the subject, so
 * it only triggers a run once onCreate has subscribed. onDestroy disposes the pipeline, shuts the
 * thread down and drops the helper.
 */
package com.gallavio.transfer.service

import android.app.Service
import android.content.Intent
import com.gallavio.functional.OptionalValue
import com.gallavio.functional.ValueSupplier
import com.gallavio.transfer.TransferRunner
import com.gallavio.util.AppLogger
import com.gallavio.util.ForegroundServiceHelper
import com.gallavio.util.NotificationProvider
import com.gallavio.util.RxLogUtils
import com.gallavio.util.disposeQuietly
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that runs the transfer on a single background thread for every start command and then stops the
 * foreground state with the transfer result. Subclasses provide the notification id, the notification provider, the
 * transfer and the log tag.
 */
abstract class TransferService : Service() {

    /**
     * One thread means runs never overlap: start ids arriving during a run wait their turn in the
     * executor's queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val actionSubject: PublishSubject<Int> = PublishSubject.create()
    private var serviceHelper: OptionalValue<ForegroundServiceHelper>

    protected abstract val notificationId: Int
    protected abstract val transferSettings: NotificationProvider
    protected abstract val logTag: String

    protected abstract fun createTransfer(): TransferRunner<*, *>

    init {
        serviceHelper = OptionalValue.empty()
    }

    /**
     * Allow creating the transfer and the notification settings on creation of this service
     */
    override fun onCreate() {
        super.onCreate()

        AppLogger.debug(logTag, CreatedMessage)

        serviceHelper = OptionalValue.of(
            ForegroundServiceHelper.create(
                this,
                notificationId,
                transferSettings
            )
        )

        serviceHelper.ifPresent(StartServiceAction)

        // On failure the pipeline is never subscribed, and a PublishSubject drops values that have
        // no subscriber, so later start ids trigger no transfer.
        val transfer = try {
            createTransfer()
        } catch (e: Exception) {
            reportError(e)
            return
        }

        disposables.add(
            actionSubject.compose(RxLogUtils.logAllEvents(logTag + " triggers "))
                .observeOn(Schedulers.from(executor))
                .map(TransferMapper(transfer))
                .compose(RxLogUtils.logAllEvents(logTag + " returned after transfer "))
                .subscribe({
                    // it.first is the transfer result and it.second is the start id that the run
                    // was made for.
                    serviceHelper.ifPresent(object : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
                        override fun apply(c: ForegroundServiceHelper) {
                            c.stopForeground(it.first, it.second)
                        }
                    })
                }, {
                    // An error ends the subscription, so start ids sent after it no longer trigger
                    // a run.
                    reportError(it)
                }))
    }

    /**
     * Disposes the transfer subscription and drops the service helper.
     */
    override fun onDestroy() {
        disposeQuietly(disposables)
        // shutdown lets a running transfer finish but accepts no new work.
        executor.shutdown()
        serviceHelper = OptionalValue.empty()
        super.onDestroy()

        AppLogger.debug(logTag, DestroyedMessage)
    }

    /**
     * @param startId passed to the service helper and carried along with the transfer result.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The foreground state is started for this id before the run is queued.
        serviceHelper.ifPresent(StartIdAction(startId))
        // Each start id triggers a transfer run
        actionSubject.onNext(startId)
        // The system will not recreate the service after killing it while no start commands are
        // pending.
        return START_NOT_STICKY
    }

    private fun reportError(error: Throwable) {
        AppLogger.error(logTag, ReportErrorMessage, error)
        serviceHelper.ifPresent(StopOnErrorAction)
    }

    private class TransferMapper(
        private val runner: TransferRunner<*, *>
    ) : Function<Int, Pair<Boolean, Int>> {

        /**
         * Blocks the worker thread until executePending returns, then pairs its result with the
         * start id, for example true to 3.
         */
        override fun apply(startId: Int): Pair<Boolean, Int> {
            return runner.executePending() to startId
        }
    }

    private class StartIdAction(
        private val startId: Int
    ) : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
        override fun apply(c: ForegroundServiceHelper) {
            c.startForeground(startId)
        }
    }

    private object StartServiceAction : OptionalValue.PresentConsumer<ForegroundServiceHelper> {

        override fun apply(c: ForegroundServiceHelper) {
            c.startForeground()
        }
    }

    private object StopOnErrorAction : OptionalValue.PresentConsumer<ForegroundServiceHelper> {

        override fun apply(c: ForegroundServiceHelper) {
            c.stopForeground(false)
        }
    }

    private object CreatedMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Service created"
        }
    }

    private object DestroyedMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Service destroyed"
        }
    }

    private object ReportErrorMessage : ValueSupplier<String> {
        override fun get(): String {
            return "An error occurred during transfer, stopping service"
        }
    }
}
