/*
 * Turns a stream of WhatsApp intents into a stream of view states for backup, restore and database
 * availability. Intents passed to submitIntents reach one subject and are split by type into four
 * transformers. Their merged outputs then pass through scan and replay, so a subscriber always
 * gets the most recent state. Backup, restore and availability work runs off the main thread and
 * is delivered on the Android main thread. Each emitted state is also copied into latestViewState,
 * which the prepare path reads.
 */
package app.whatsapp.result

import androidx.lifecycle.ViewModel
import app.backup.ChatBackupStore
import com.gallavio.whatsapp.backup.BackupEngine
import com.gallavio.whatsapp.backup.WhatsAppBackupOperationResult
import com.gallavio.whatsapp.backup.BackupResultState
import com.gallavio.whatsapp.restore.BackupRestoreSource
import com.gallavio.whatsapp.restore.WhatsAppRestoreOperationResult
import com.gallavio.whatsapp.restore.RestoreResultState
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class WhatsAppViewModel (private val backupEngine: BackupEngine,
                         private val restoreEngine: BackupRestoreSource,
                         private val whatsAppFileSystemInfo: ChatBackupStore) : ViewModel() {

    /**
     * This subject is the single entry point for intents; it is hot, but the states chain
     * subscribes to it as soon as the view model is built.
     */
    private val intentsSubject: PublishSubject<WhatsAppIntent> = PublishSubject.create()

    /**
     * This is set at construction, because autoConnect(0) subscribes at once and scan emits its
     * idle seed; it is read only by snapshotTransformer.
     */
    private lateinit var latestViewState : WhatsAppViewState

    private val intentsTransformer: ObservableTransformer<WhatsAppIntent, WhatsAppViewState> =
        ObservableTransformer {
            // publish shares one subscription among the four ofType branches, so each intent is
            // routed once, to the branch for its type, and the branch outputs are merged in
            // arrival order.
            it.publish { intents : Observable<WhatsAppIntent> ->
                val obs = mutableListOf<ObservableSource<WhatsAppViewState>>()
                obs.add(intents.ofType(WhatsAppIntent.BackupIntent::class.java).compose(backupTransformer))
                obs.add(intents.ofType(WhatsAppIntent.RestoreIntent::class.java).compose(restoreTransformer))
                obs.add(intents.ofType(WhatsAppIntent.PrepareIntent::class.java).compose(snapshotTransformer))
                obs.add(intents.ofType(WhatsAppIntent.IdleIntent::class.java).compose(availabilityTransformer))
                Observable.merge(obs)
            }
        }

    private val backupTransformer : ObservableTransformer<WhatsAppIntent, WhatsAppViewState> =
        ObservableTransformer {
            // flatMap starts a new backup for each intent and does not cancel earlier ones. Each
            // backup emits runningState first and then one result; for example,
            // BackupIntent(forced = true) ending Completed yields runningState and then
            // successState.
            it.flatMap { intent: WhatsAppIntent ->
                backupEngine.performBackup(forced = (intent as WhatsAppIntent.BackupIntent).forced)
                    .toObservable()
                    .map { (state, exception): WhatsAppBackupOperationResult ->
                        when (state) {
                            BackupResultState.Completed -> WhatsAppViewState.successState()
                            // An Error result must carry an exception. A null one throws inside
                            // map, and onErrorReturn below turns that into backupFailed with the
                            // NullPointerException.
                            BackupResultState.Error -> WhatsAppViewState.backupFailed(exception!!)
                            // A missing messages backup is reported as a failure with no
                            // exception, and the database is marked unavailable.
                            BackupResultState.MessagesBackupNotPresent -> WhatsAppViewState.errorState()
                        }
                    }
                    // Capture the upstream errors and emit a new state
                    .onErrorReturn { WhatsAppViewState.backupFailed(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .startWith(WhatsAppViewState.runningState())
            }
        }

    private val restoreTransformer : ObservableTransformer<WhatsAppIntent, WhatsAppViewState> =
        ObservableTransformer {
            // This follows the same shape as the backup path: restoreRunningState comes first,
            // then restoreSuccessState or restoreFailed, and engine errors are folded into
            // restoreFailed.
            it.flatMap { intent : WhatsAppIntent ->
                restoreEngine.restoreFromBackup(backupToRestore = (intent as WhatsAppIntent.RestoreIntent).itemTuple)
                    .toObservable()
                    .map { (state, exception): WhatsAppRestoreOperationResult ->
                        when (state) {
                            RestoreResultState.Completed -> WhatsAppViewState.restoreSuccessState()
                            RestoreResultState.Error -> WhatsAppViewState.restoreFailed(exception!!)
                        }
                    }
                    .onErrorReturn { it -> WhatsAppViewState.restoreFailed(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .startWith(WhatsAppViewState.restoreRunningState())
            }
        }

    private val snapshotTransformer =
        ObservableTransformer<WhatsAppIntent, WhatsAppViewState> {
            // Each PrepareIntent yields one state, equal to idleState, because reset overwrites
            // every field of latestViewState.
            it.flatMap {
                // Re-emit the latest state reset to its idle values.
                Observable.just(WhatsAppViewState.reset(latestViewState))
            }.subscribeOn(Schedulers.computation())
             .observeOn(AndroidSchedulers.mainThread())
        }

    private val availabilityTransformer =
        ObservableTransformer<WhatsAppIntent, WhatsAppViewState> {
            it.flatMap {
                // Availability is checked first, and the backup date is read only when the check
                // reports true.
                whatsAppFileSystemInfo.isTextDatabaseAvailable()
                    .flatMap { available: Boolean ->
                        if (available) {
                            whatsAppFileSystemInfo.getLatestBackupDate().map { lastModification: Long ->
                                WhatsAppViewState.idleState().copy(
                                    isWhatsAppAvailable = true,
                                    databaseLastModificationDate = lastModification
                                )
                            }

                        } else {
                            Single.just(
                                WhatsAppViewState.idleState().copy(
                                    isWhatsAppAvailable = false,
                                    databaseLastModificationDate = null
                                )
                            )
                        }
                    }
                    .toObservable()
                    .onErrorReturn {
                        // An error from the check or from the date lookup shows WhatsApp as
                        // unavailable with no date, so this branch never ends the merged stream.
                        WhatsAppViewState.idleState().copy(
                            isWhatsAppAvailable = false,
                            databaseLastModificationDate = null
                        )
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
        }

    val states : Observable<WhatsAppViewState> = createStates()

    /**
     * scan's accumulator returns the newest value, so it passes states through unchanged, but it
     * first emits idleState as a seed; doOnNext stores a copy of each state for the prepare path.
     */
    private fun createStates(): Observable<WhatsAppViewState> =
        intentsSubject
            .compose(intentsTransformer)
            .scan(WhatsAppViewState.idleState())
            { _, result: WhatsAppViewState -> result }
            .doOnNext { latestViewState = it.copy() }
            // Cache the last value and replay only the last one. We keep connected even when no view is attached.
            .replay(1)
            .autoConnect(0)

    /**
     * Every item from the given stream is forwarded to the subject; a completion or error from
     * that stream is forwarded too and ends the subject for all later submissions.
     */
    fun submitIntents(intents: Observable<WhatsAppIntent>) {
        intents.subscribe(intentsSubject)
    }
}
