/*
 * Drives a free-up-space screen as an intent-to-state flow: createActions turns each Intent into
 * an Action, performLoad runs the Action on the io scheduler and emits Results, reduce folds each
 * Result into a new State, and mapEvent turns the batch-request Result into a one-off SideEffect.
 * Initialization checks connectivity, then reports that computing has started and then the
 * freeable space. Cleanup either deletes at once or, when consent is needed, splits the items into
 * batches and hands them out as a side effect. The outcome of the consent path comes back through
 * the ItemsDeletedCallback intent.
 */
package app.welleza

import android.net.Uri
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceUsageSummary
import com.gallavio.client.source.StorageRecord
import com.gallavio.functional.ValueSupplier
import com.gallavio.platform.PlatformFeatures
import com.gallavio.util.AppLogger
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * batchSize sets the largest number of URIs and items per delete request; chunked needs it to be
 * positive, or building the batches fails.
 */
class WelleZaPresenter(
    private val networkStatus: PlatformFeatures,
    private val spaceSaver: SpaceSaverController,
    private val analytics: Monitor,
    private val batchSize: Int = 2000,
) : MviViewModel<WelleZaPresenter.Intent, WelleZaPresenter.State, WelleZaPresenter.Action, WelleZaPresenter.Result, WelleZaPresenter.SideEffect>() {

    override fun initialState(): State = State.IdleState

    /**
     * Maps each intent to exactly one action, except unknown Intent subclasses, which yield none;
     * the two start intents differ only in the consent flag passed to Cleanup.
     */
    override fun createActions(intent: Intent, currentViewState: State): Observable<Action> {
        AppLogger.info(TAG) { intent.describe() }

        return when (intent) {
            is Intent.InitializeIntent -> Observable.just(Action.Initialize)
            is Intent.StartDeletionIntent -> Observable.just(Action.Cleanup(false))
            is Intent.StartDeletionWithConsentIntent -> Observable.just(Action.Cleanup(true))
            is Intent.DeletionCancelledIntent -> Observable.just(Action.DeletionCancelledByUser)
            is Intent.ItemsNotDeletedIntent -> Observable.just(Action.ItemsNotDeletedCallback)
            is Intent.ItemsDeletedCallback -> Observable.just(Action.ItemsDeletedCallback(intent.info))

            // `Intent` is an open class; any other subclass produces no action.
            else -> Observable.empty()
        }
    }

    /**
     * Action is sealed, so every subtype needs a branch here; adding a new Action will not compile
     * until a branch is added.
     */
    override fun performLoad(action: Action): Observable<Result> {
        return when (action) {
            is Action.Initialize -> {
                // Connectivity is read when the stream runs on the io thread, not when the action
                // is created.
                Observable.just(networkStatus)
                    .flatMap<Result> {
                        when {
                            networkStatus.isNetworkConnected -> {
                                // concat keeps ComputingStartedResult ahead of the stats result,
                                // so the view shows computing before computeStats finishes; a
                                // summary with totalSize not above 0 comes back as ItemsDeleted
                                // instead of SpaceComputed.
                                Observable.concat<Result>(
                                    Observable.just(Result.ComputingStartedResult),
                                    Observable.fromCallable {
                                        spaceSaver.computeStats()
                                    }.map(SpaceInfoToResultMapper),
                                )
                            }
                            else -> Observable.just(Result.NoConnection)
                        }
                    }
                    .subscribeOn(Schedulers.io())
            }

            is Action.Cleanup -> {
                // CleanupStartedResult goes out first, so the state becomes DeletingItemsState
                // before any slow work begins.
                Observable.concat<Result>(
                    Observable.just(Result.CleanupStartedResult),
                    Observable.just(action.async)
                        .doOnNext {
                            // Both events are logged once per cleanup action, on the direct path
                            // and the consent path alike.
                            analytics.logEvent(Event.FREE_UP_SPACE)
                        }
                        .doOnNext {
                            analytics.logEvent(Event.FREE_UP_SPACE_STARTED)
                        }
                        .flatMap<Result> { async ->
                            when {
                                // async is the consent flag: true collects URIs for batched
                                // requests, and false runs runCleanup at once.
                                async -> {
                                    // Example with batchSize 2000 and 4500 URIs: chunks of 2000,
                                    // 2000 and 500 become three requests, and
                                    // FREE_UP_SPACE_POPUP_3 is logged. zip pairs URI and item
                                    // chunks by position and stops at the shorter list, and
                                    // deleteItems is called for every batch while the list is
                                    // built.
                                    Observable.fromCallable { spaceSaver.collectItemUris() }.map { info ->
                                        // Split into batches of up to 2000 or the max passed size
                                        val requests =
                                            info.uris.chunked(batchSize).zip(info.items.chunked(batchSize))
                                                .map { (uris, items) ->
                                                    val callback = spaceSaver.deleteItems(items)
                                                    BatchDeleteRequest(uris, callback)
                                                }

                                        // Split can generate more than 5 batches; all of those share one event
                                        val popupEvent = when (requests.size) {
                                            0, 1 -> null // Don't send an event
                                            2 -> Event.FREE_UP_SPACE_POPUP_2
                                            3 -> Event.FREE_UP_SPACE_POPUP_3
                                            4 -> Event.FREE_UP_SPACE_POPUP_4
                                            5 -> Event.FREE_UP_SPACE_POPUP_5
                                            else -> Event.FREE_UP_SPACE_POPUP_MORE
                                        }
                                        popupEvent?.let {
                                            analytics.logEvent(it)
                                        }

                                        // reduce keeps the current state for this result, and
                                        // mapEvent forwards the requests as a side effect.
                                        Result.SendDeleteRequests(requests)
                                    }
                                }
                                else -> {
                                    // On the direct path, the summary from runCleanup becomes
                                    // ItemsDeleted without any consent round trip.
                                    Observable.fromCallable { spaceSaver.runCleanup() }.map(ItemsDeletedResultMapper)
                                }
                            }
                        },
                ).subscribeOn(Schedulers.io())
            }

            is Action.ItemsDeletedCallback -> Observable.just(action.info).map(ItemsDeletedMapper)
                .subscribeOn(Schedulers.io())

            is Action.ItemsNotDeletedCallback -> Observable.just(Result.ItemsNotDeleted)
            is Action.DeletionCancelledByUser -> Observable.just(Result.DeletionCancelledByUser)
        }
    }

    /**
     * Result is sealed, so every result maps to a state; the new state is logged before it is
     * returned.
     */
    override fun reduce(result: Result, currentViewState: State): State {
        val newState = when (result) {
            is Result.NoConnection -> State.NoConnectionState
            is Result.ComputingStartedResult -> State.ComputingSpaceState
            is Result.CleanupStartedResult -> State.DeletingItemsState
            is Result.SpaceComputed -> State.SpaceComputed(result.info)
            is Result.ItemsDeleted -> {
                // Completion is logged only when something was freed; a zero-size summary, such as
                // the one from an empty initial computation, still reaches ItemsDeleted but logs
                // nothing.
                if (result.info.totalSize > 0) {
                    analytics.logEvent(Event.FREE_UP_SPACE_COMPLETED)
                }
                State.ItemsDeleted(result.info)
            }
            is Result.ItemsNotDeleted -> State.ItemsNotDeletedState
            is Result.DeletionCancelledByUser -> State.DeletionCancelledState
            is Result.GenericError -> State.GenericError(result.throwable)
            is Result.SendDeleteRequests -> currentViewState
        }
        AppLogger.info(TAG) { newState.describe() }
        return newState
    }

    /**
     * Only SendDeleteRequests is turned into a side effect here; every other result is left to the
     * base class, and any non-null side effect that comes back is logged.
     */
    override fun mapEvent(result: Result): SideEffect? {
        return when (result) {
            is Result.SendDeleteRequests -> SideEffect.SendDeleteRequests(result.requests)
            else -> super.mapEvent(result)
        }?.also { sideEffect ->
            AppLogger.info(TAG) { sideEffect.describe() }
        }
    }

    /**
     * Every error becomes GenericError, which reduce maps to State.GenericError.
     */
    override fun mapError(throwable: Throwable): Result {
        return Result.GenericError(throwable)
    }

    /**
     * Intent is open rather than sealed, so createActions needs its else branch; the description
     * only feeds log lines.
     */
    open class Intent(private val description: kotlin.String) {
        fun describe(): kotlin.String {
            return "Intent: $description"
        }

        object InitializeIntent : Intent("Initialization")
        object StartDeletionIntent : Intent("Start deleting items")
        object StartDeletionWithConsentIntent : Intent("Start deleting items with user's consent")
        object DeletionCancelledIntent : Intent("Deletion cancelled by the user")
        object ItemsNotDeletedIntent : Intent("Items not deleted")

        /**
         * Carries the summary back after the user consented to batched deletion; reduce turns it
         * into the ItemsDeleted state.
         */
        data class ItemsDeletedCallback(val info: SpaceUsageSummary) :
            Intent("Items deleted with user's consent: $info")
    }

    sealed class Action {
        object Initialize : Action()
        /**
         * async set to true means the user's consent is sought through batched delete requests.
         */
        data class Cleanup(val async: Boolean) : Action()

        object DeletionCancelledByUser : Action()
        object ItemsNotDeletedCallback : Action()
        data class ItemsDeletedCallback(val info: SpaceUsageSummary) : Action()
    }

    sealed class Result {
        object NoConnection : Result()
        object ComputingStartedResult : Result()
        data class SpaceComputed(val info: SpaceUsageSummary) : Result()

        object CleanupStartedResult : Result()
        data class ItemsDeleted(val info: SpaceUsageSummary) : Result()

        object DeletionCancelledByUser : Result()
        object ItemsNotDeleted : Result()
        /**
         * Causes no state change; it exists to raise the matching side effect.
         */
        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    /**
     * Holds one-off outputs that mapEvent emits apart from the state.
     */
    open class SideEffect(private val description: kotlin.String) {
        fun describe(): kotlin.String {
            return "Event: $description"
        }

        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) :
            SideEffect("Asking user's consents to delete items")
    }

    /**
     * Open so that each state carries a description, which is used only for logging through
     * describe.
     */
    open class State(private val description: kotlin.String) {
        fun describe(): kotlin.String {
            return "State: $description"
        }

        object IdleState : State("Idle")
        object NoConnectionState : State("No connection")
        object ComputingSpaceState : State("Computing freeable space")
        data class SpaceComputed(val info: SpaceUsageSummary) :
            State("Freeable space computed: $info")

        object DeletingItemsState : State("Deleting items")
        data class ItemsDeleted(val info: SpaceUsageSummary) : State("Items deleted: $info")
        object DeletionCancelledState : State("Deletion cancelled by the user")
        object ItemsNotDeletedState : State("Items not deleted")
        /**
         * If the throwable has no message, the description reads "Error null".
         */
        data class GenericError(private val throwable: Throwable) : State("Error ${throwable.message}")
    }

    /**
     * Keeps URIs and storage records side by side; the batching in performLoad pairs such lists by
     * position, so both lists must follow the same order.
     */
    data class BatchDeleteInfo(
        val uris: List<Uri>,
        val items: List<StorageRecord>,
    )

    /**
     * One batch: the URIs shown for consent and the callback that deleteItems returned for those
     * items.
     */
    data class BatchDeleteRequest(
        val uris: List<Uri>,
        val callback: ValueSupplier<SpaceUsageSummary>,
    )

    /**
     * TAG labels every log line this presenter writes.
     */
    companion object {
        private const val TAG = "WelleZa"
    }
}
