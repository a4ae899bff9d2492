/*
 * Runs a manual-backup screen where the user browses media-store buckets, picks items inside one
 * and hands the picked items to an uploader. Through the MviViewModel base, createActions turns
 * each Intent into Actions, performLoad runs each Action into Results, reduce folds Results into
 * the ViewState and mapEvent turns some Results into one-off Effects. createActions reads the
 * current view state, so UploadClicked and BackClicked act differently depending on whether a
 * bucket's items are showing. mapError wraps a throwable as a GenericError result, which mapEvent
 * turns into an Effect.
 */
package com.gallavio.manualbackup

import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.util.mvi.MviViewModel
import com.gallavio.util.observableOf
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class ManualBackupViewModel(
    private val mediaStoreProvider: MediaStoreSource,
    private val mediaStoreUploader: MediaStoreItemCallback,
    private val analytics: Monitor,
) :
    MviViewModel<
            ManualBackupViewModel.Intent,
            ManualBackupViewModel.ViewState,
            ManualBackupViewModel.Action,
            ManualBackupViewModel.Result,
            ManualBackupViewModel.Effect>() {

    sealed class Intent {
        object ScreenOpened : Intent()
        object BackClicked : Intent()
        data class BucketClicked(val bucket: MediaStoreBucket) : Intent()
        data class ItemClicked(val item: MediaStoreItem) : Intent()
        object SelectAllClicked : Intent()
        object SelectNoneClicked : Intent()
        object UploadClicked : Intent()
    }

    sealed class Action {
        data class Analytics(val event: Event) : Action()
        object LoadBuckets : Action()
        data class BucketClicked(val bucket: MediaStoreBucket) : Action()
        data class ItemClicked(val item: MediaStoreItem) : Action()
        object SelectAll : Action()
        object SelectNone : Action()
        data class Upload(val items: List<MediaStoreItem>) : Action()
        data class Exit(val uploadedItemsCount: Int) : Action()
    }

    sealed class Result {
        object Loading : Result()
        data class GenericError(val throwable: Throwable) : Result()
        data class ItemClicked(val item: MediaStoreItem) : Result()
        object SelectAll : Result()
        object SelectNone : Result()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>) : Result()
        data class ShowItems(val items: List<MediaStoreItem>) : Result()
        data class Exit(val uploadedItemsCount: Int) : Result()
    }

    sealed class ViewState {
        companion object {
            fun initialState() = Initial
        }

        object Initial : ViewState()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>) : ViewState()
        data class ShowItems(
            val items: List<MediaStoreItem>,
            val selected: List<MediaStoreItem>,
        ) : ViewState()
    }

    sealed class Effect {
        data class GenericError(val throwable: Throwable) : Effect()
        data class Exit(val uploadedItemsCount: Int) : Effect()
    }

    override fun initialState(): ViewState =
        ViewState.initialState()

    override fun createActions(intent: Intent, currentViewState: ViewState): Observable<Action> =
        when (intent) {
            is Intent.ScreenOpened -> observableOf(Action.Analytics(Event.MANUAL_BACKUP_SCREEN), Action.LoadBuckets)
            is Intent.BucketClicked -> Observable.just(Action.BucketClicked(intent.bucket))
            is Intent.ItemClicked -> Observable.just(Action.ItemClicked(intent.item))
            is Intent.SelectAllClicked -> Observable.just(Action.SelectAll)
            is Intent.SelectNoneClicked -> Observable.just(Action.SelectNone)
            is Intent.UploadClicked -> {
                // Upload only acts while items are showing, and both actions are built from the
                // same selection, so three selected items give Upload with those three items
                // followed by Exit(3).
                if (currentViewState is ViewState.ShowItems) {
                    observableOf(Action.Upload(currentViewState.selected), Action.Exit(currentViewState.selected.size))
                } else {
                    // Any other state ignores the click by emitting no action.
                    Observable.empty()
                }
            }
            is Intent.BackClicked -> {
                // In the item list, back first clears the selection, then returns to the buckets
                if (currentViewState is ViewState.ShowItems) {
                    // With nothing selected, LoadBuckets fetches the bucket list from the provider
                    // again instead of restoring an earlier one.
                    if (currentViewState.selected.isEmpty()) Observable.just(Action.LoadBuckets) else Observable.just(Action.SelectNone)
                } else {
                    // Back from the bucket list or the initial state leaves the screen and reports
                    // zero uploaded items.
                    Observable.just(Action.Exit(0))
                }
            }
        }

    override fun performLoad(action: Action): Observable<Result> =
        when (action) {
            is Action.LoadBuckets -> {
                // Loading is emitted first, so reduce shows Initial until the provider call
                // finishes on the io scheduler; an exception from getBuckets ends this stream with
                // an error.
                Observable.fromCallable { mediaStoreProvider.getBuckets() }
                    .map<Result> { Result.ShowBuckets(it) }
                    .startWith(Result.Loading)
                    .subscribeOn(Schedulers.io())
            }
            is Action.BucketClicked -> {
                // Same path as LoadBuckets, for the clicked bucket's items; reduce gives the new
                // item list an empty selection.
                Observable.fromCallable { mediaStoreProvider.listItems(action.bucket) }
                    .map<Result> { Result.ShowItems(it) }
                    .startWith(Result.Loading)
                    .subscribeOn(Schedulers.io())
            }
            is Action.ItemClicked -> Observable.just(Result.ItemClicked(action.item))
            is Action.SelectAll -> Observable.just(Result.SelectAll)
            is Action.SelectNone -> Observable.just(Result.SelectNone)
            is Action.Upload -> {
                // The uploader runs on the io scheduler and its return value is dropped, because
                // flatMap maps it to an empty stream and the action adds no Result.
                Observable.fromCallable { mediaStoreUploader.onItemsLoaded(action.items) }
                    .flatMap { Observable.empty<Result>() }
                    .subscribeOn(Schedulers.io())
            }
            is Action.Exit -> Observable.just(Result.Exit(action.uploadedItemsCount))
            is Action.Analytics -> {
                // The event is logged as soon as performLoad is called, not when the returned
                // stream is subscribed, and no Result follows.
                analytics.logEvent(action.event)
                Observable.empty<Result>()
            }
        }

    /**
     * Loading, ShowBuckets and ShowItems replace the state outright; the selection results only
     * change a ShowItems state and return any other state unchanged. GenericError and Exit fall to
     * the else branch and leave the state alone, because mapEvent handles them.
     */
    override fun reduce(result: Result, currentViewState: ViewState): ViewState =
        when (result) {
            is Result.Loading -> ViewState.Initial
            is Result.ShowBuckets -> ViewState.ShowBuckets(result.buckets)
            is Result.ShowItems -> ViewState.ShowItems(result.items, mutableListOf())
            is Result.ItemClicked -> {
                if (currentViewState is ViewState.ShowItems) {
                    // Clicking toggles the item: an item already in the selection (matched by
                    // equals) is removed, otherwise it is appended, so clicking A, B, A leaves
                    // only B selected.
                    if (currentViewState.selected.contains(result.item)) {
                        currentViewState.copy(selected = currentViewState.selected - result.item)
                    } else {
                        currentViewState.copy(selected = currentViewState.selected + result.item)
                    }
                } else {
                    currentViewState
                }
            }
            is Result.SelectAll -> {
                if (currentViewState is ViewState.ShowItems) {
                    // The selection becomes a copy of the items list, so it never shares that list
                    // instance.
                    currentViewState.copy(selected = currentViewState.items.toMutableList())
                } else {
                    currentViewState
                }
            }
            is Result.SelectNone -> {
                if (currentViewState is ViewState.ShowItems) {
                    currentViewState.copy(selected = emptyList())
                } else {
                    currentViewState
                }
            }
            else -> currentViewState
        }

    /**
     * Only GenericError and Exit become effects; every other Result returns null.
     */
    override fun mapEvent(result: Result): Effect? =
        when (result) {
            is Result.GenericError -> Effect.GenericError(result.throwable)
            is Result.Exit -> Effect.Exit(result.uploadedItemsCount)
            else -> null
        }

    override fun mapError(throwable: Throwable): Result {
        return Result.GenericError(throwable)
    }
}
