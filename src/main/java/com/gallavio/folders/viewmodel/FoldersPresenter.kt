/*
 * Runs a folder browser as a one-way pipeline. Each user Intent becomes an Action, each Action
 * becomes a stream of Results, and each Result is folded into an immutable ViewState or, for
 * failures, an Effect. All navigation intents end as SetPath, so moving up, opening a child or
 * jumping to a path share one loading route. mapError turns any throwable into a single Failure
 * result.
 */
package com.gallavio.folders.viewmodel

import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable

class FoldersPresenter(val repository: FoldersViewRepository) : MviViewModel<
        FoldersPresenter.Intent,
        FoldersPresenter.ViewState,
        FoldersPresenter.Action,
        FoldersPresenter.Result,
        FoldersPresenter.Effect,
        >() {

    // --- ViewState ---

    data class ViewState(
        val currentPath: FolderPath = FolderPath.EMPTY,
        val entries: List<FolderEntry> = emptyList(),
        val isLoading: Boolean = true,
    )

    // --- Intent ---

    sealed class Intent {
        object LoadRoot : Intent()
        object NavigateUp : Intent()
        class OpenFolder(val folder: FolderPathEntry) : Intent()
        class NavigateToPath(val folderPath: FolderPath) : Intent()
        class CreateFolderIntent(val folderName: String) : Intent()
    }

    // --- Action ---

    sealed class Action {
        class SetPath(val folderPath: FolderPath) : Action()
        class CreateFolderAction(val currentPath: FolderPath, val folderName: String) : Action()
    }

    // --- Result ---

    sealed class Result {
        class Loaded(val currentPath: FolderPath, val entries: List<FolderEntry>) : Result()
        object Loading : Result()

        class Failure(val messageKey: String) : Result()
    }

    // --- Effect ---

    sealed class Effect {
        data class Error(val message: String) : Effect()
    }

    override fun initialState(): ViewState = ViewState()

    /**
     * Only LoadRoot queries the repository here. The other intents compute their target from the
     * current state's path synchronously, so they depend on the state at the moment the intent is
     * handled.
     */
    override fun createActions(intent: Intent, currentViewState: ViewState): Observable<Action> = when (intent) {
        is Intent.LoadRoot -> repository.getRootFolder().toObservable().map {
            // The root folder becomes a one-entry path built from its name, id and shared flag.
            Action.SetPath(FolderPath.fromEntry(FolderPathEntry(it.name, it.folderId, it.isShared)))
        }

        is Intent.NavigateUp -> Observable.just(Action.SetPath(currentViewState.currentPath.pathToParent()))
        is Intent.OpenFolder -> Observable.just(Action.SetPath(currentViewState.currentPath.pathToChildFolder(intent.folder)))
        is Intent.NavigateToPath -> Observable.just(Action.SetPath(intent.folderPath))
        is Intent.CreateFolderIntent -> Observable.just(Action.CreateFolderAction(currentViewState.currentPath, intent.folderName))
    }

    /**
     * Both branches emit Loading before the repository result. Creating a folder then reloads the
     * same path rather than opening the new folder, so the user stays where they were and sees the
     * refreshed listing.
     */
    override fun performLoad(action: Action): Observable<Result> = when (action) {
        is Action.SetPath -> repository.getSortedFolders(action.folderPath.guid())
            .map<Result> { Result.Loaded(action.folderPath, it) }
            .toObservable().startWith(Result.Loading)

        is Action.CreateFolderAction -> repository.createFolder(action.folderName, action.currentPath.guid().toLong())
            .flatMap {
                // reload the current folder so the new subfolder shows up
                repository.getSortedFolders(action.currentPath.guid())
            }
            .map<Result> { Result.Loaded(action.currentPath, it) }
            .toObservable().startWith(Result.Loading)
    }

    /**
     * Failure clears the loading flag but keeps the previous path and entries, so a failed
     * navigation leaves the view on its last good folder.
     */
    override fun reduce(result: Result, currentViewState: ViewState): ViewState = when (result) {
        is Result.Loaded -> currentViewState.copy(currentPath = result.currentPath, entries = result.entries, isLoading = false)
        is Result.Loading -> currentViewState.copy(isLoading = true)
        is Result.Failure -> currentViewState.copy(isLoading = false)
    }

    /**
     * Only Failure yields a one-off Effect, and its message key is passed through unchanged as the
     * Error message.
     */
    override fun mapEvent(result: Result): Effect? = when (result) {
        is Result.Failure -> Effect.Error(result.messageKey)
        else -> null
    }

    /**
     * Every throwable maps to the same message key, so the specific cause never reaches the view.
     */
    override fun mapError(throwable: Throwable): Result = Result.Failure("common_something_went_wrong_please_try_again")
}
