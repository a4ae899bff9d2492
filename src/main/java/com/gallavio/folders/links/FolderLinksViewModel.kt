/*
 * Drives the shared-folder links screen with a unidirectional flow built on MviViewModel. User
 * intents become one or more actions in createActions, which reads the current ViewState to drop
 * or choose actions. performLoad turns each action into a stream of results from the
 * FoldersViewRepository, and mapError turns a thrown error into Result.Failed. reduce folds every
 * result into a new ViewState, while mapEvent turns some results into one-off effects such as
 * errors, saved link settings or a share link.
 */
package com.gallavio.folders.links

import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.folder.model.FolderLink
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.net.cursor
import com.gallavio.sapi.net.hasCursor
import com.gallavio.sapi.net.plusWithCursor
import com.gallavio.util.mvi.MviViewModel
import com.gallavio.util.observableOf
import io.reactivex.Observable

/**
 * View model for the Folders Links view
 */
class FolderLinksViewModel(private val repository: FoldersViewRepository) :
    MviViewModel<FolderLinksViewModel.Intent2, FolderLinksViewModel.ViewState, FolderLinksViewModel.Action, FolderLinksViewModel.Result, FolderLinksViewModel.Effect>() {

    /**
     * The possible intents coming from the view, to express the user wishes
     */
    sealed class Intent2 {
        /**
         * Unlike SetConnected, a true value here always triggers a refresh, even if the state
         * already says connected.
         */
        class ConnectionChanged (val isConnected: Boolean) : Intent2()
        object Load : Intent2()
        object LoadMore: Intent2()
        class DeleteFolder(val folderId: String) : Intent2()
        class DeleteLink(val folderId: String): Intent2()
        class RetrieveFolderLink(val folderId: String) : Intent2()
        class RenameFolder(val folderId: String, val folderName: String) : Intent2()
        class ShareFolder(val folderId: String): Intent2()
        class SetPassword (val folderId: String, val password: String): Intent2()
        class SetExpiration (val folderId: String, val expirationDays: Long): Intent2()
        class SetMSOfficeCollaboration (val folderId: String, val enabled: Boolean): Intent2()
        class SetConnected(val connected: Boolean) : Intent2()
    }

    /**
     * The possible actions made on the model
     */
    sealed class Action{
        object Refresh: Action()
        /**
         * The cursor is the paging cursor read from the folder list currently in the view state.
         */
        class LoadMoreLinks(val cursor: String): Action()
        object Reload : Action()
        class DeleteFolderAction(val folderId: String) : Action()
        class DeleteLinkAction(val folderId: String) : Action()
        class GetLink(val folderId: String): Action()
        class RenameFolderAction(val folderId: String, val folderName: String) : Action()
        class SetExpirationAction(val folderId: String, val expirationDays: Long): Action()
        class SetMSOfficeCollaborationAction(val folderId: String, val enabled: Boolean): Action()
        class SetPasswordAction(val folderId: String, val password: String): Action()
        class RetrieveFolderLinkAction(val folderId: String): Action()
        class SetConnectedAction(val isConnected: Boolean): Action()
    }

    /**
     * The possible results of the model, to trigger the view state
     */
    sealed class Result {
        /**
         * Replaces the folder list, while MoreFoldersLoaded below is appended to it.
         */
        class FoldersLoaded (val folders : List<FolderEntry>): Result()
        class LinksLoaded(val links: List<FolderLink>): Result()
        class MoreFoldersLoaded(val moreItems: List<FolderEntry>): Result()
        /**
         * Carries the SAPIException code, or an empty string for any other throwable.
         */
        class Failed (val errorCode: String): Result()
        object Loading: Result()
        class ConnectedState(val connected: Boolean) : Result()
        class ExpirationSaved (val expirationDays: Long): Result()
        class MSOfficeSaved (val enabled: Boolean): Result()
        class PasswordSaved (val password: String): Result()
        class ShareLinkLoaded(val link: String): Result()
    }

    /**
     * The possible side effects
     */
    sealed class Effect {
        /**
         * The list is private but, as a data class property, still takes part in equals and
         * hashCode.
         */
        data class DisplayLinkItems (private val links: List<FolderLink>): Effect()
        data class Error(val message: String) : Effect()
        data class SaveExpirationDays(val expirationDays: Long): Effect()
        data class SaveMSOfficeCollaboration(val enabled: Boolean): Effect()
        data class SavePassword(val password: String): Effect()
        data class ShareLink(val link: String): Effect()
    }

    /**
     * The type of the view state handled by the model
     */
    data class ViewState(
        val sharedFolders: List<FolderEntry>,
        val sharedFolderLinks: List<FolderLink> = listOf(),
        val isLoading: Boolean,
        val isConnected: Boolean = true)

    /**
     * Starts with empty lists and not loading; isConnected keeps its default of true.
     */
    override fun initialState() = ViewState(
        sharedFolders = listOf(),
        sharedFolderLinks = listOf(),
        isLoading = false
    )

    /**
     * Reloads all the source data
     */
    private fun refreshItems(): Observable<Result> {
        /**
         * The repository call yields a single value, wrapped as FoldersLoaded and turned into an
         * Observable so it can be chained.
         */
        val loadItems = repository.getLinkedFolders()
            .map<Result> { Result.FoldersLoaded(it)}
            .toObservable()

        /**
         * Loading is emitted before the data so reduce sets isLoading to true, and the following
         * FoldersLoaded or Failed sets it back to false.
         */
        return loadItems.startWith(Result.Loading)
    }

    private fun loadLinkedFolders(cursor: String):Observable<Result> {
        // No Loading result is emitted here, so paging leaves isLoading unchanged until the next
        // page arrives.
        val loadMoreItems = repository.getLinkedFolders(cursor)
            .map<Result> { Result.MoreFoldersLoaded(it) }
            .toObservable()

        return loadMoreItems
    }

    /**
     * Map the intents to actions
     */
    override fun createActions(intent: Intent2, currentViewState: ViewState): Observable<Action> {
        return when(intent) {
            is Intent2.Load -> {
                // Ignores Load while a load is in progress, so repeated Load intents do not start
                // overlapping reloads.
                if (!currentViewState.isLoading) {
                    Observable.just(Action.Reload)
                } else Observable.empty()
            }

            is Intent2.LoadMore -> {
                // hasCursor and cursor are extensions on the folder list; the explicit null check
                // is what makes the !! below safe to reach. With no cursor, LoadMore produces no
                // action.
                if (currentViewState.sharedFolders.hasCursor() && currentViewState.sharedFolders.cursor() != null) {
                   Observable.just(Action.LoadMoreLinks(currentViewState.sharedFolders.cursor()!!))
                } else Observable.empty()
            }

            is Intent2.RetrieveFolderLink -> Observable.just(Action.RetrieveFolderLinkAction(intent.folderId))
            is Intent2.DeleteFolder -> Observable.just(Action.DeleteFolderAction(intent.folderId))
            is Intent2.RenameFolder -> Observable.just(Action.RenameFolderAction(intent.folderId, intent.folderName))
            is Intent2.ShareFolder -> Observable.just(Action.GetLink(intent.folderId))
            is Intent2.SetPassword -> observableOf(Action.SetPasswordAction(intent.folderId, intent.password), Action.RetrieveFolderLinkAction(intent.folderId) )
            is Intent2.SetExpiration -> observableOf(Action.SetExpirationAction(intent.folderId, intent.expirationDays), Action.RetrieveFolderLinkAction(intent.folderId))
            is Intent2.SetMSOfficeCollaboration -> observableOf(Action.SetMSOfficeCollaborationAction(intent.folderId, intent.enabled), Action.RetrieveFolderLinkAction(intent.folderId))
            is Intent2.DeleteLink  -> Observable.just(Action.DeleteLinkAction(intent.folderId))
            is Intent2.ConnectionChanged ->
                if (intent.isConnected) {
                    // Reconnecting first records the connected state and then refreshes the folder
                    // list.
                    observableOf(Action.SetConnectedAction(true), Action.Refresh)
                } else
                    Observable.just(Action.SetConnectedAction(false))

            is Intent2.SetConnected ->
                if (intent.connected && !currentViewState.isConnected) {
                    // Refreshes only on a change from disconnected to connected; for example,
                    // isConnected false with connected true gives two actions, while true on an
                    // already connected state only updates the flag.
                    observableOf(Action.SetConnectedAction(intent.connected), Action.Refresh)
                } else {
                    // Covers going offline and repeated connected signals, which only update the
                    // flag.
                    observableOf(Action.SetConnectedAction(intent.connected))
                }

        }
    }

    /**
     * Map the actions to results
     */
    @Throws(UnknownSapiVersionException::class)
    override fun performLoad(action: Action): Observable<Result> {
        // Most mutating actions end by reloading the folder list through refreshItems, so the view
        // shows server data rather than a local edit.
        return when(action){
            is Action.Refresh -> refreshItems()
            is Action.Reload -> refreshItems()
            is Action.LoadMoreLinks -> loadLinkedFolders(action.cursor)
            is Action.DeleteFolderAction -> repository.deleteFolder(action.folderId.toLong()).toObservable().flatMap { refreshItems() }
            is Action.RenameFolderAction -> repository.renameFolder(action.folderId.toLong(),action.folderName).toObservable().flatMap { refreshItems() }
            is Action.DeleteLinkAction -> repository.deleteLinks(action.folderId).andThen(refreshItems())
            is Action.GetLink -> repository.getShareLink(action.folderId).flatMapObservable { observableOf(Result.ShareLinkLoaded(it)) }
            is Action.SetExpirationAction -> repository.createShareLinkWithExpiration(action.folderId, action.expirationDays).flatMapObservable { observableOf(Result.ExpirationSaved(action.expirationDays)) }
            is Action.SetPasswordAction -> repository.createShareLinkWithPassword(action.folderId, action.password).flatMapObservable { observableOf(Result.PasswordSaved(action.password)) }
            is Action.RetrieveFolderLinkAction -> repository.getFolderLinks(action.folderId).flatMapObservable { observableOf(Result.LinksLoaded(it)) }
            is Action.SetMSOfficeCollaborationAction -> repository.createShareLinkWithWritable(action.folderId, action.enabled).flatMapObservable { observableOf(Result.MSOfficeSaved(action.enabled)) }
            is Action.SetConnectedAction -> Observable.just(Result.ConnectedState(action.isConnected))
        }
    }

    /**
     * Only a SAPIException contributes a code; every other error becomes a Failed with an empty
     * code.
     */
    override fun mapError(throwable: Throwable): Result {
        val errorCode = if (throwable is SAPIException) throwable.code else ""
        return Result.Failed(errorCode)
    }

    /**
     * Map the results to view state
     */
    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ): ViewState {
        // Every branch copies the current state, so fields a result does not touch are kept.
        return when(result) {
            is Result.Loading -> currentViewState.copy(isLoading = true)
            is Result.Failed -> currentViewState.copy(isLoading = false)
            is Result.FoldersLoaded -> currentViewState.copy(sharedFolders = result.folders, isLoading = false)
            is Result.MoreFoldersLoaded -> currentViewState.copy(sharedFolders = currentViewState.sharedFolders.plusWithCursor(result.moreItems), isLoading = false)
            is Result.LinksLoaded -> currentViewState.copy(sharedFolderLinks = result.links, isLoading = false)
            is Result.ConnectedState -> currentViewState.copy(isConnected = result.connected)
            is Result.PasswordSaved -> currentViewState.copy( isLoading = false)
            is Result.ExpirationSaved -> currentViewState.copy( isLoading = false)
            is Result.MSOfficeSaved -> currentViewState.copy( isLoading = false)
            is Result.ShareLinkLoaded -> currentViewState.copy( isLoading = false)
        }
    }

    /**
     * Returns null for Loading, FoldersLoaded, MoreFoldersLoaded and ConnectedState, which only
     * change the view state. Every other result also produces a one-off effect, so links loaded
     * for a folder are both stored in the state and sent as DisplayLinkItems.
     */
    override fun mapEvent(result: Result): Effect? {
        return when (result) {
            is Result.Failed ->  Effect.Error(result.errorCode)
            is Result.PasswordSaved -> Effect.SavePassword(result.password)
            is Result.ExpirationSaved -> Effect.SaveExpirationDays(result.expirationDays)
            is Result.MSOfficeSaved -> Effect.SaveMSOfficeCollaboration(result.enabled)
            is Result.LinksLoaded -> Effect.DisplayLinkItems(result.links)
            is Result.ShareLinkLoaded -> Effect.ShareLink(result.link)
            else -> null
        }
    }

}
