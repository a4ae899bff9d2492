/*
 * Runs contact synchronization as a foreground service, handling one start request at a time. Each
 * onStartCommand puts the service in the foreground for its startId and pushes a ServiceStartInfo
 * into a subject. onCreate subscribes that subject on a single-thread executor, so syncs run one
 * after another off the main thread. After each sync, whether it succeeded or failed, foreground
 * is dropped for that startId. start() builds the intent with an optional reset direction, and
 * onDestroy disposes the stream and shuts the executor down.
 */
package com.gallavio.contacts.work

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.core.services.AppServices
import com.gallavio.functional.OptionalValue
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.ForegroundServiceHelper
import com.gallavio.util.NotificationProvider
import com.gallavio.util.RxLogUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContactsSyncService : Service() {
    /**
     * A PublishSubject does not replay, so the subscription must exist before the first onNext;
     * onCreate always runs before onStartCommand, which ensures this.
     */
    private val eventSubject = PublishSubject.create<ServiceStartInfo>()
    private val disposables = CompositeDisposable()
    private var serviceHelper = OptionalValue.empty<ForegroundServiceHelper>()
    /**
     * With a pool size of 1, a sync finishes before the next one begins, and later start events
     * wait in the observeOn queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(MAX_PENDING_JOBS)
    private val binder: IBinder = LocalBinder()

    inner class LocalBinder : Binder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.debug(TAG, CreatedMessage())
        // Wrapping the helper in OptionalValue lets callbacks that arrive after onDestroy, which
        // empties it, do nothing.
        serviceHelper =
            OptionalValue.of(
                ForegroundServiceHelper.create(
                    this,
                    NOTIFICATION_ID,
                    object : NotificationProvider {
                        override fun createNotification(): Notification {
                            return buildForegroundNotification()
                        }
                    }
                )
            )
        // Entering the foreground right in onCreate keeps the promise that startForegroundService
        // makes on Android O and newer.
        serviceHelper.ifPresent(StartForegroundAction())
        disposables.add(
            eventSubject
                .compose(RxLogUtils.logAllEvents<ServiceStartInfo>("ContactsSyncService triggers "))
                .observeOn(Schedulers.from(executor))
                .map { startInfo: ServiceStartInfo ->
                    try {
                        runSync(startInfo)
                    } catch (e: Exception) {
                        AppLogger.error(TAG, SyncErrorMessage(), e)
                    }
                    // The Pair carries the startInfo downstream, so the subscriber can stop
                    // foreground for the exact startId that was synced.
                    Pair(Unit, startInfo)
                }
                .compose(
                    RxLogUtils.logAllEvents<Pair<Unit, ServiceStartInfo>>("ContactsSyncService returned after sync ")
                )
                .subscribe(
                    { pair -> serviceHelper.ifPresent(StopForegroundAction(pair)) },
                    { e1 -> handleError(e1) }
                )
        )
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        // shutdown lets a sync that is running finish but accepts no new tasks.
        executor.shutdown()
        serviceHelper = OptionalValue.empty()
        super.onDestroy()
        AppLogger.debug(TAG, DestroyedMessage())
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        serviceHelper.ifPresent(object : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
            override fun apply(c: ForegroundServiceHelper) {
                // Runs before the event is queued, so the helper receives this startId before the
                // matching stopForeground call for it.
                c.startForeground(startId)
            }
        })
        eventSubject.onNext(ServiceStartInfo(intent, startId))
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY
    }

    private fun buildForegroundNotification(): Notification {
        return AppServices.getInstance().notificationFactories().loadingContacts(applicationContext)
    }

    private fun runSync(startInfo: ServiceStartInfo) {
        try {
            // The finally block resets the status to Idle even when the engine throws, so the
            // status never stays stuck at Running.
            ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Running)
            val engine = ContactsSyncEngine(applicationContext)
            engine.runSync(extractResetDirection(startInfo))
        } finally {
            ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Idle)
        }
    }

    private fun handleError(e1: Throwable) {
        AppLogger.error(TAG, SyncErrorMessage(), e1)
        // Reached only for errors outside the try in map; the subscription has then ended, so
        // later start commands queue events that no one handles.
        serviceHelper.ifPresent(StopServiceAction())
    }

    data class ServiceStartInfo(val intent: Intent, val startId: Int)

    private class CreatedMessage : ValueSupplier<String> {
        override fun get(): String = "Service created"
    }

    private class DestroyedMessage : ValueSupplier<String> {
        override fun get(): String = "Service destroyed"
    }

    private class SyncErrorMessage : ValueSupplier<String> {
        override fun get(): String = "An error occurred during contacts sync, stopping service"
    }

    private class StartForegroundAction : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
        override fun apply(c: ForegroundServiceHelper) {
            c.startForeground()
        }
    }

    private class StopForegroundAction(
        private val pair: Pair<Unit, ServiceStartInfo>
    ) : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
        override fun apply(c: ForegroundServiceHelper) {
            // Uses the startId that triggered this sync, taken from the Pair built in the map
            // step.
            c.stopForeground(true, pair.second.startId)
        }
    }

    private class StopServiceAction : OptionalValue.PresentConsumer<ForegroundServiceHelper> {
        override fun apply(c: ForegroundServiceHelper) {
            c.stopForeground(false)
        }
    }

    private fun extractResetDirection(startInfo: ServiceStartInfo): OptionalValue<Int> {
        val extras = startInfo.intent.extras
        // Missing extras or a missing key give empty. For example, start(ctx, OptionalValue.of(2))
        // stores 2, which comes back as OptionalValue.of(2). If the value stored under the key is
        // not an Int, getInt returns the fallback 0.
        return if (extras != null && extras.containsKey(RESET_DIRECTION_EXTRA)) {
            OptionalValue.of<Int>(extras.getInt(RESET_DIRECTION_EXTRA, 0))
        } else {
            OptionalValue.empty<Int>()
        }
    }

    companion object {
        private const val TAG = "ContactsSyncService"

        private const val NOTIFICATION_ID = 34763487
        private const val MAX_PENDING_JOBS = 1
        const val RESET_DIRECTION_EXTRA: String = "RESET_DIRECTION_EXTRA"

        @JvmStatic
        fun start(context: Context, resetDirection: OptionalValue<Int>) {
            val intent = Intent(context, ContactsSyncService::class.java)
            // An absent resetDirection leaves the extra out, which extractResetDirection maps back
            // to empty.
            if (resetDirection.isPresent) {
                intent.putExtra(RESET_DIRECTION_EXTRA, resetDirection.get())
            }
            // On Android O and newer a background app must use startForegroundService, and the
            // service must then call startForeground soon, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
