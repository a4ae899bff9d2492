/*
 * Drives a shared-links list screen in an MVI loop: intents become actions in createActions,
 * actions become streams of results in performLoad, and reduce folds each result into an immutable
 * ViewState. mapEvent turns only Error results into one-off ViewEffects. The repository supplies
 * pages and deletions, and ShareTextLauncher opens the share chooser. createActions reads the
 * current state to drop redundant refreshes, stop paging once no cursor remains, and reload when
 * the connection returns.
 */
package app.sharedlinks.mvi

import app.sharedlinks.SharedLinkRepository
import com.gallavio.client.share.intent.impl.ShareTextLauncher
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.net.cursor
import com.gallavio.sapi.net.hasCursor
import com.gallavio.sapi.net.minusWithCursor
import com.gallavio.sapi.net.plusWithCursor
import com.gallavio.util.mvi.MviViewModel
import com.gallavio.util.observableOf
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.concurrent.Callable

class MediaSharedLinksViewModel(
        private val repository: SharedLinkRepository,
        private val shareLinkWithChooser: ShareTextLauncher
) : MviViewModel<MediaSharedLinksViewModel.Intent,
        MediaSharedLinksViewModel.ViewState,
        MediaSharedLinksViewModel.Action,
        MediaSharedLinksViewModel.Result,
        MediaSharedLinksViewModel.ViewEffect>() {

    // Actions:
    sealed class Action {
        object Initialize : Action()
        /**
         * Carries the paging cursor read from the current list at the moment LoadMore arrives.
         */
        data class LoadMoreLinks(val cursor: String) : Action()
        data class DeleteLink(val mediaSharedLink: MediaSharedLink) : Action()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Action()
        data class NetworkStatusChanged(val isConnected: Boolean) : Action()
    }

    // ViewEffects:
    sealed class ViewEffect {
        data class Error(val errorCode: String) : ViewEffect()
    }

    // Intents:
    sealed class Intent {
        /**
         * The connectivity known at start decides between loading links and just marking the
         * screen offline.
         */
        data class Initialize constructor(val isConnected: Boolean) : Intent()
        object Refresh : Intent()
        object LoadMore : Intent()
        data class DeleteLink(val mediaSharedLink: MediaSharedLink) : Intent()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Intent()
        data class NetworkStatusChanged(val isConnected: Boolean) : Intent()
    }

    // Results:
    sealed class Result {
        object Loading : Result()
        class Loaded(val mediaSharedLinks: List<MediaSharedLink>) : Result()
        class MoreLoaded(val moreMediaSharedLinks: List<MediaSharedLink>) : Result()
        data class Error(val errorCode: String) : Result()
        data class LinkDeleted(val mediaSharedLink: MediaSharedLink): Result()
        data class ShareChooserShown(val mediaSharedLink: MediaSharedLink): Result()
        object DismissLinkDeleted : Result()
        data class NetworkStatusChanged(val isConnected: Boolean) : Result()
    }

    // View State:
    data class ViewState(
            val mediaSharedLinks: List<MediaSharedLink>,
            val isLoading: Boolean,
            val positionOfJustDeletedLink: Int?,
            val isConnected: Boolean = true
    ) {
        fun startLoading() = copy(isLoading = true)

        /**
         * Only clears the just-deleted position, so a view can show it once; isLoading stays as it
         * is.
         */
        fun stopLoading() = copy(positionOfJustDeletedLink = null)

        /**
         * Paging result: the new page is combined with the existing list through plusWithCursor,
         * and loading ends.
         */
        fun appendLinks(moreMediaSharedLinks: List<MediaSharedLink>): MediaSharedLinksViewModel.ViewState =
                copy(
                        isLoading = false,
                        mediaSharedLinks = mediaSharedLinks.plusWithCursor(moreMediaSharedLinks)
                )

        /**
         * Full reload: the list is swapped for the new one rather than merged.
         */
        fun replaceLinks(mediaSharedLinks: List<MediaSharedLink>): MediaSharedLinksViewModel.ViewState =
                copy(
                        isLoading = false,
                        mediaSharedLinks = mediaSharedLinks
                )

        fun removeLink(linkDeleted: MediaSharedLink): MediaSharedLinksViewModel.ViewState {
            // indexOf gives -1 when the link isn't in the list; for [a, b, c] deleting b, the
            // position is 1. The index is read before the list shrinks, so it refers to the old
            // order.
            val deletedLinkIndex = mediaSharedLinks.indexOf(linkDeleted)
            return copy(
                    positionOfJustDeletedLink = deletedLinkIndex,
                    mediaSharedLinks = mediaSharedLinks.minusWithCursor(linkDeleted)
            )
        }

        companion object {
            /**
             * Starts connected with an empty list, so a later Initialize(false) intent is what
             * flips the screen offline.
             */
            fun initialState(): ViewState {
                return MediaSharedLinksViewModel.ViewState(
                        mediaSharedLinks = listOf(),
                        isLoading = false,
                        positionOfJustDeletedLink = null,
                        isConnected = true
                )
            }
        }
    }

    override fun initialState(): ViewState = MediaSharedLinksViewModel.ViewState.initialState()

    override fun createActions(intent: MediaSharedLinksViewModel.Intent,
                               currentViewState: MediaSharedLinksViewModel.ViewState
    ): Observable<MediaSharedLinksViewModel.Action> =
            when (intent) {
                is MediaSharedLinksViewModel.Intent.Initialize ->
                    if(intent.isConnected) {
                        // Connected at start: a full load, which first emits Loading.
                        Observable.just(MediaSharedLinksViewModel.Action.Initialize)
                    } else {
                        // Offline at start: no network call, only the state flag changes.
                        Observable.just(MediaSharedLinksViewModel.Action.NetworkStatusChanged(false))
                    }

                is MediaSharedLinksViewModel.Intent.ShareLink ->
                    Observable.just(MediaSharedLinksViewModel.Action.ShareLink(intent.mediaSharedLink))

                is MediaSharedLinksViewModel.Intent.NetworkStatusChanged ->
                    if (intent.isConnected && !currentViewState.isConnected)
                        // Only a change from offline to online reloads. With isConnected=false in
                        // state and true in the intent, two actions go out in order: the flag is
                        // set first, then the load. With true and true, only the flag action is
                        // sent.
                        observableOf(MediaSharedLinksViewModel.Action.NetworkStatusChanged(intent.isConnected),
                                MediaSharedLinksViewModel.Action.Initialize)
                    else {
                        observableOf(MediaSharedLinksViewModel.Action.NetworkStatusChanged(intent.isConnected))
                    }

                // Paging needs both a cursor marker and a non-null cursor value; otherwise nothing
                // is emitted and the request is dropped.
                MediaSharedLinksViewModel.Intent.LoadMore ->
                    if (currentViewState.mediaSharedLinks.hasCursor()) {
                        currentViewState.mediaSharedLinks.cursor()?.let { cursor ->
                            Observable.just(MediaSharedLinksViewModel.Action.LoadMoreLinks(cursor))
                        } ?: Observable.empty()
                    } else {
                        Observable.empty()
                    }


                is MediaSharedLinksViewModel.Intent.DeleteLink ->
                    Observable.just(MediaSharedLinksViewModel.Action.DeleteLink(intent.mediaSharedLink))

                // A refresh is ignored while a load is running, so pull-to-refresh can't stack
                // loads. Initialize intents and reconnects aren't guarded this way.
                MediaSharedLinksViewModel.Intent.Refresh ->
                    if (currentViewState.isLoading) {
                        Observable.empty()
                    } else {
                        Observable.just(MediaSharedLinksViewModel.Action.Initialize)
                    }

            }

    /**
     * Each action maps to exactly one result stream; network changes need no I/O and map straight
     * to a result.
     */
    override fun performLoad(action: MediaSharedLinksViewModel.Action): Observable<MediaSharedLinksViewModel.Result> =
            when (action) {
                MediaSharedLinksViewModel.Action.Initialize -> loadLinks()
                is MediaSharedLinksViewModel.Action.LoadMoreLinks -> loadMoreLinks(action.cursor)
                is MediaSharedLinksViewModel.Action.DeleteLink -> deleteLink(action.mediaSharedLink)
                is MediaSharedLinksViewModel.Action.ShareLink -> shareLink(action.mediaSharedLink)
                is MediaSharedLinksViewModel.Action.NetworkStatusChanged ->
                    Observable.just(MediaSharedLinksViewModel.Result.NetworkStatusChanged(action.isConnected))
            }

    override fun reduce(result: MediaSharedLinksViewModel.Result, currentViewState: MediaSharedLinksViewModel.ViewState): MediaSharedLinksViewModel.ViewState =
            when (result) {
                is MediaSharedLinksViewModel.Result.Loaded -> currentViewState.replaceLinks(result.mediaSharedLinks)
                is MediaSharedLinksViewModel.Result.MoreLoaded -> currentViewState.appendLinks(result.moreMediaSharedLinks)
                // Set by the Loading that loadLinks emits first; Loaded, MoreLoaded and Error each
                // set isLoading back to false.
                MediaSharedLinksViewModel.Result.Loading -> currentViewState.startLoading()
                is MediaSharedLinksViewModel.Result.Error -> currentViewState.copy(isLoading = false)
                is MediaSharedLinksViewModel.Result.LinkDeleted -> currentViewState.removeLink(result.mediaSharedLink)
                is MediaSharedLinksViewModel.Result.ShareChooserShown -> currentViewState
                // Follows LinkDeleted in the same stream, so the deleted position is held only for
                // the state between the two results.
                MediaSharedLinksViewModel.Result.DismissLinkDeleted -> currentViewState.stopLoading()
                is MediaSharedLinksViewModel.Result.NetworkStatusChanged -> currentViewState.copy(isConnected = result.isConnected)
            }

    /**
     * A SAPIException keeps its server code in the Error result and so in the ViewEffect; any
     * other throwable gets no code of its own.
     */
    override fun mapError(throwable: Throwable): MediaSharedLinksViewModel.Result = MediaSharedLinksViewModel.Result.Error(if (throwable is SAPIException) { throwable.code } else { "" })

    /**
     * A failed delete always reports a fixed code whatever the cause, and no LinkDeleted follows,
     * so the link stays in the list.
     */
    override fun onLoadError(action: MediaSharedLinksViewModel.Action, throwable: Throwable): MediaSharedLinksViewModel.Result = when (action) {
        is MediaSharedLinksViewModel.Action.DeleteLink -> MediaSharedLinksViewModel.Result.Error("shared_link_delete_view_error_code")
        else -> super.onLoadError(action, throwable)
    }

    /**
     * Only errors become view effects; every other result changes state alone.
     */
    override fun mapEvent(result: MediaSharedLinksViewModel.Result): MediaSharedLinksViewModel.ViewEffect? = when (result) {
        is MediaSharedLinksViewModel.Result.Error -> MediaSharedLinksViewModel.ViewEffect.Error(result.errorCode)
        else -> null
    }

    /**
     * Loading comes before any repository emission, so the spinner shows before the request is
     * answered.
     */
    private fun loadLinks(): Observable<MediaSharedLinksViewModel.Result> = repository
            .getMediaSharedLinks()
            .map { MediaSharedLinksViewModel.Result.Loaded(it) as MediaSharedLinksViewModel.Result }
            .startWith(MediaSharedLinksViewModel.Result.Loading)

    /**
     * No Loading is emitted while paging, so isLoading isn't raised for a next page.
     */
    private fun loadMoreLinks(cursor: String): Observable<MediaSharedLinksViewModel.Result> = repository
            .getMediaSharedLinks(cursor)
            .map { MediaSharedLinksViewModel.Result.MoreLoaded(it) as MediaSharedLinksViewModel.Result }

    /**
     * The Completable emits no items; concatWith subscribes to the two results only after removal
     * completes, so the list shrinks only after a successful delete.
     */
    private fun deleteLink(link: MediaSharedLink): Observable<MediaSharedLinksViewModel.Result> = repository
            .removeLink(link.linkId).toObservable<MediaSharedLinksViewModel.Result>().concatWith(
                    observableOf(
                            MediaSharedLinksViewModel.Result.LinkDeleted(link),
                            MediaSharedLinksViewModel.Result.DismissLinkDeleted
                    )
            )

    private fun shareLink(link: MediaSharedLink): Observable<MediaSharedLinksViewModel.Result> {
        // The share call runs on subscription, not when shareLink is called. Because of
        // concatWith, ShareChooserShown is emitted only if share returns without throwing. reduce
        // leaves the state unchanged for that result.
        return Completable.fromCallable(Callable<Any?> {
            shareLinkWithChooser.share(link.url)
        })
                .toObservable<MediaSharedLinksViewModel.Result>()
                .concatWith(observableOf(MediaSharedLinksViewModel.Result.ShareChooserShown(link)))
    }
}
