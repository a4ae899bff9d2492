/*
 * Each FolderEvent is turned by createActions into Actions, using a snapshot of the current
 * ModelState. performLoad turns each Action into a stream of Results. Repository calls usually
 * start with Loading and end by reloading a folder path. Failures are turned into Result.Failed by
 * mapError. reduce folds each Result into the next ModelState. mapEvent picks out the Results that
 * also become one-shot ViewEffects. Every Action copies the FolderPath it needs when it is built,
 * so a reload targets the folder that was shown when the event arrived.
 */
package com.gallavio.folders.ui

import com.gallavio.client.controller.Controller
import com.gallavio.folders.BackPressed
import com.gallavio.folders.Cancelled
import com.gallavio.folders.Close
import com.gallavio.folders.ConnectivityChanged
import com.gallavio.folders.CurrentFolderDeleteRequested
import com.gallavio.folders.CurrentFolderLinkDeleteRequested
import com.gallavio.folders.CurrentFolderRenameRequested
import com.gallavio.folders.CurrentFolderShareRequested
import com.gallavio.folders.EnterMultiselect
import com.gallavio.folders.Exit
import com.gallavio.folders.FileDeleteRequested
import com.gallavio.folders.FileMoveAction
import com.gallavio.folders.FileSelectionToggled
import com.gallavio.folders.FilesDownloadRequested
import com.gallavio.folders.FilesRemoved
import com.gallavio.folders.FilesSelected
import com.gallavio.folders.FolderDeleteRequested
import com.gallavio.folders.FolderEvent
import com.gallavio.folders.FolderLinkDeleteRequested
import com.gallavio.folders.FolderNameEntered
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FolderPathSelected
import com.gallavio.folders.FolderRenameRequested
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.FolderSelectionToggled
import com.gallavio.folders.FolderShareRequested
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.folders.FolderTapped
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.Refresh
import com.gallavio.folders.SelectAll
import com.gallavio.folders.SelectionDeleteRequested
import com.gallavio.folders.Start
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapi.SAPIException
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * View model of the folders screen: the events of the screen become actions on the folders
 * repository, and their results are reduced into a [ModelState]. Selections larger than
 * maxSelectableItems are refused with a [ViewEffect.TooMuchItemsEffect].
 */
class FoldersViewModel(
    private val repository: FoldersViewRepository,
    private val maxSelectableItems: Int
) : MviViewModel<FolderEvent, ModelState, FoldersViewModel.Action, FoldersViewModel.Result, FoldersViewModel.ViewEffect>() {

    /**
     * One-shot effects for the view; the messages are localization keys or server error codes.
     */
    sealed class ViewEffect {
        /**
         * The message is the key passed to operation. Only trashing, adding files and removing
         * files pass one, so creating, renaming, moving and link deletion succeed without this
         * effect.
         */
        data class SuccessEffect(val message: String) : ViewEffect()
        /**
         * The message is the server code from mapError, or an empty string for any error that is
         * not a SAPIException.
         */
        data class ErrorEffect(val message: String) : ViewEffect()
        /**
         * The message is always the same localization key; maxCount is the limit that was
         * exceeded, so the view can put it into the text.
         */
        data class TooMuchItemsEffect(val message: String, val maxCount: Int) : ViewEffect()
        /**
         * The link is the string that getShareLink emitted, passed on unchanged.
         */
        data class DisplayLinkEffect(val shareLink: String) : ViewEffect()
    }

    /**
     * Intermediate step between events and results; each action is run by performLoad
     * independently of the state.
     */
    sealed class Action {
        /**
         * Chosen when the current path is empty; the path is built from the root folder that the
         * repository returns.
         */
        object LoadRoot : Action()
        /**
         * The path starts at the opened folder alone, built with false as the second argument,
         * unlike LoadRoot.
         */
        class OpenFolderById(val folderGuid: String) : Action()
        class Load(val path: FolderPath) : Action()
        class SetConnected(val connected: Boolean) : Action()
        class SetMultiselect(val enabled: Boolean) : Action()
        /**
         * Carries the complete new selection, not a change to it, so reduce simply replaces both
         * sets.
         */
        class Select(val folderGuids: Set<String>, val fileGuids: Set<String>) : Action()
        /**
         * Carries only the limit; the selection in the state is left as it was.
         */
        class TooMuchItems(val maxCount: Int) : Action()
        /**
         * The parent folder is path.guid(), which performLoad converts with toLong, so folder
         * guids must be numeric strings.
         */
        class CreateFolder(val path: FolderPath, val folderName: String) : Action()
        class RenameFolder(val path: FolderPath, val folderGuid: String, val folderName: String) : Action()
        class TrashFolders(val path: FolderPath, val folderGuids: Set<String>) : Action()
        /**
         * Folders and files are trashed in one operation; an empty file set skips the file call.
         */
        class TrashItems(val path: FolderPath, val folderGuids: Set<String>, val fileGuids: Set<String>) : Action()
        class ShareFolder(val path: FolderPath, val folderGuid: String) : Action()
        class DeleteLink(val path: FolderPath, val folderGuid: String) : Action()
        class AddFiles(val path: FolderPath, val fileGuids: Set<String>) : Action()
        /**
         * path is the folder that is shown and is reloaded afterwards; toPath is the folder that
         * receives the files.
         */
        class MoveFiles(val path: FolderPath, val fileGuids: Set<String>, val toPath: FolderPath) : Action()
        class RemoveFiles(val path: FolderPath, val fileGuids: Set<String>) : Action()
        /**
         * Has no path, because a download neither reloads the folder nor shows a spinner.
         */
        class DownloadFiles(val fileGuids: Set<String>, val forced: Boolean) : Action()
    }

    /**
     * What performLoad emits and reduce consumes; four kinds also produce a ViewEffect in
     * mapEvent.
     */
    sealed class Result {
        /**
         * Sets isLoading. Only Loaded, Done and Failed clear it, so an operation ends with the
         * reload that follows it.
         */
        object Loading : Result()
        class Loaded(val path: FolderPath, val entries: List<FoldersViewRepository.DatedEntry>) : Result()
        class ConnectedState(val connected: Boolean) : Result()
        class MultiselectState(val enabled: Boolean) : Result()
        class Selection(val folderGuids: Set<String>, val fileGuids: Set<String>) : Result()
        class TooMuchItems(val maxCount: Int) : Result()
        /**
         * Ends multiselect and clears every selection, then the following Loaded refreshes the
         * entries.
         */
        class Succeeded(val messageKey: String) : Result()
        class LinkCreated(val link: String) : Result()
        /**
         * A class rather than an object, so each download completion is a new instance; it clears
         * the loading flag and the selection but gives no effect.
         */
        class Done : Result()
        /**
         * Only clears isLoading; the selection and multiselect stay, so the user can retry.
         */
        class Failed(val errorCode: String) : Result()
    }

    /**
     * Start decides between LoadRoot and Load by whether the current path of this state is empty.
     */
    override fun initialState(): ModelState = ModelState()

    /**
     * The returned action depends only on the event and this state snapshot; all repository work
     * is left to performLoad.
     */
    override fun createActions(intent: FolderEvent, state: ModelState): Observable<Action> {
        val path = state.currentPath
        return when (intent) {
            is Start -> Observable.just(if (path.isEmpty) Action.LoadRoot else Action.Load(path))
            is FolderTapped -> Observable.just(Action.OpenFolderById(intent.folderGuid))
            is Refresh -> if (path.isEmpty) Observable.empty() else Observable.just(Action.Load(path))
            is BackPressed -> Observable.just(Action.Load(path.pathToParent()))
            is FolderPathSelected -> Observable.just(Action.Load(intent.folderPath))
            is FolderSelected -> Observable.just(Action.Load(path.pathToChildFolder(intent.folder)))
            is ConnectivityChanged ->
                // Coming back online reloads what is shown; going offline only records it.
                if (intent.connected && !state.isConnected) {
                    // The two actions are emitted in this order, so the state is marked connected
                    // before the reload's results arrive. For example, if the state is offline and
                    // the event is connected=true, the actions are SetConnected(true) and then
                    // Load(path). If the state is already connected, only SetConnected is emitted.
                    Observable.just(
                        Action.SetConnected(true),
                        if (path.isEmpty) Action.LoadRoot else Action.Load(path)
                    )
                } else Observable.just(Action.SetConnected(intent.connected))
            is EnterMultiselect -> Observable.just(Action.SetMultiselect(true))
            is Exit, is Close -> Observable.just(Action.SetMultiselect(false))
            is Cancelled -> Observable.empty()
            is SelectAll -> select(
                state.entries.filterIsInstance<FolderEntry>().map { it.folderId }.toSet(),
                state.entries.filterIsInstance<ItemEntry>().map { it.guid }.toSet()
            )
            is FolderSelectionToggled -> select(
                state.selectedFolderGuids.toggle(intent.folderGuid), state.selectedFilesGuids
            )
            is FileSelectionToggled -> select(
                state.selectedFolderGuids, state.selectedFilesGuids.toggle(intent.fileGuid)
            )
            is FolderNameEntered -> Observable.just(Action.CreateFolder(path, intent.folderName))
            is CurrentFolderRenameRequested -> Observable.just(Action.RenameFolder(path, path.guid(), intent.folderName))
            is FolderRenameRequested -> Observable.just(Action.RenameFolder(path, intent.folderGuid, intent.folderName))
            is CurrentFolderDeleteRequested -> Observable.just(Action.TrashFolders(path, setOf(path.guid())))
            is FolderDeleteRequested -> Observable.just(Action.TrashFolders(path, setOf(intent.folderGuid)))
            is SelectionDeleteRequested -> Observable.just(Action.TrashItems(path, state.selectedFolderGuids, state.selectedFilesGuids))
            is FileDeleteRequested -> Observable.just(Action.TrashItems(path, emptySet(), setOf(intent.fileGuid)))
            is CurrentFolderShareRequested -> Observable.just(Action.ShareFolder(path, path.guid()))
            is FolderShareRequested -> Observable.just(Action.ShareFolder(path, intent.folderGuid))
            is CurrentFolderLinkDeleteRequested -> Observable.just(Action.DeleteLink(path, path.guid()))
            is FolderLinkDeleteRequested -> Observable.just(Action.DeleteLink(path, intent.folderGuid))
            is FilesSelected -> Observable.just(Action.AddFiles(path, intent.fileGuids))
            is FileMoveAction -> Observable.just(Action.MoveFiles(path, intent.fileGuids, intent.toFolderPath))
            is FilesRemoved -> Observable.just(Action.RemoveFiles(path, intent.fileGuids))
            is FilesDownloadRequested -> Observable.just(Action.DownloadFiles(intent.fileGuids, intent.forced))
        }
    }

    /**
     * A selection beyond maxSelectableItems is refused and the current one is kept.
     */
    private fun select(folderGuids: Set<String>, fileGuids: Set<String>): Observable<Action> =
        if (folderGuids.size + fileGuids.size > maxSelectableItems) {
            // Worked example: with a limit of 100, 60 folders plus 41 files is 101, so the result
            // is TooMuchItems(100). Exactly 100 items passes.
            Observable.just(Action.TooMuchItems(maxSelectableItems))
        } else {
            // This runs for SelectAll and both toggles, so a toggle that would exceed the limit is
            // refused as a whole.
            Observable.just(Action.Select(folderGuids, fileGuids))
        }

    /**
     * Returns a new set. For example, {a, b} toggled with b gives {a}, and toggled with c gives
     * {a, b, c}.
     */
    private fun Set<String>.toggle(guid: String): Set<String> =
        if (contains(guid)) this - guid else this + guid

    /**
     * Emits exactly one Loaded, carrying the same path object that was asked for; reduce compares
     * it with currentPath. Loading is not emitted here, because callers add it.
     */
    private fun load(path: FolderPath): Observable<Result> =
        repository.getFoldersModel(path.guid())
            .map<Result> { Result.Loaded(path, it.entries) }
            .toObservable()

    /**
     * Runs the operation with the spinner shown, reports its success message if any, then reloads
     * the folder that is shown.
     */
    private fun operation(operation: Completable, path: FolderPath, messageKey: String? = null): Observable<Result> =
        operation
            .andThen(
                if (messageKey != null) Observable.just<Result>(Result.Succeeded(messageKey))
                else Observable.empty()
            )
            .concatWith(load(path))
            .startWith(Result.Loading)

    /**
     * Each guid is parsed while performLoad builds the stream, so a non-numeric guid throws
     * NumberFormatException at that point.
     */
    private fun Set<String>.toLongs(): List<Long> = map { it.toLong() }

    /**
     * Actions that only change the state emit one Result with no Loading. Each repository action
     * starts with Loading and, apart from downloads, ends with a Loaded.
     */
    override fun performLoad(action: Action): Observable<Result> {
        return when (action) {
            is Action.LoadRoot -> repository.getRootFolder()
                .map { FolderPath.fromEntry(FolderPathEntry(it.name, it.folderId, it.isShared)) }
                .flatMapObservable { load(it) }
                .startWith(Result.Loading)
            is Action.OpenFolderById -> repository.getFolder(action.folderGuid)
                .map { FolderPath.fromEntry(FolderPathEntry(it.name, it.folderId, it.isShared), false) }
                .flatMapObservable { load(it) }
                .startWith(Result.Loading)
            is Action.Load -> load(action.path).startWith(Result.Loading)
            is Action.SetConnected -> Observable.just(Result.ConnectedState(action.connected))
            is Action.SetMultiselect -> Observable.just(Result.MultiselectState(action.enabled))
            is Action.Select -> Observable.just(Result.Selection(action.folderGuids, action.fileGuids))
            is Action.TooMuchItems -> Observable.just(Result.TooMuchItems(action.maxCount))
            is Action.CreateFolder -> operation(
                repository.createFolder(action.folderName, action.path.guid().toLong()).ignoreElement(),
                action.path
            )
            is Action.RenameFolder -> operation(
                repository.renameFolder(action.folderGuid.toLong(), action.folderName).ignoreElement()
                    .doOnComplete {
                        // Renaming the folder that is shown also renames its breadcrumb.
                        if (action.folderGuid == action.path.guid()) action.path.renamed(action.folderName)
                    },
                action.path
            )
            is Action.TrashFolders -> {
                // Trashing the folder that is shown leaves it for its parent.
                val shownPath = if (action.folderGuids.contains(action.path.guid())) action.path.pathToParent() else action.path
                // For example, if the shown folder has guid 7, trashing {7} reloads its parent,
                // while trashing {9} from inside 7 reloads 7.
                operation(repository.deleteFolders(action.folderGuids.toLongs()), shownPath, "open_item_trash_success")
            }
            is Action.TrashItems -> operation(
                repository.deleteFolders(action.folderGuids.toLongs())
                    .andThen(
                        if (action.fileGuids.isEmpty()) Completable.complete()
                        else repository.deleteFiles(action.fileGuids)
                    ),
                action.path,
                "open_item_trash_success"
            )
            is Action.ShareFolder -> repository.getShareLink(action.folderGuid)
                .doOnSuccess { if (action.folderGuid == action.path.guid()) action.path.shared(true) }
                .flatMapObservable { Observable.just<Result>(Result.LinkCreated(it)).concatWith(load(action.path)) }
                .startWith(Result.Loading)
            is Action.DeleteLink -> operation(
                repository.deleteLinks(action.folderGuid)
                    .doOnComplete { if (action.folderGuid == action.path.guid()) action.path.shared(false) },
                action.path
            )
            is Action.AddFiles -> operation(
                repository.addToFolder(action.fileGuids.toLongs(), action.path.guid().toLong()),
                action.path,
                "add_to_folders_operation_successfull"
            )
            // A move adds the files to the picked folder, which takes them out of theirs, as the
            // item screen's move does (AddToFolderHandler.handleMoveToFolder), and asks for a refresh
            // of the active sources, which brings the files' new folder to their rows.
            is Action.MoveFiles -> operation(
                repository.addToFolder(action.fileGuids.toLongs(), action.toPath.guid().toLong())
                    .doOnComplete { PlatformLocator.getRefreshScheduler().onItemsToggled(true, Controller.getInstance().contentStore.activeSourceIds) },
                action.path
            )
            is Action.RemoveFiles -> operation(
                repository.removeFromFolder(action.fileGuids.toLongs(), action.path.guid().toLong()),
                action.path,
                "remove_from_folder_success_toast"
            )
            is Action.DownloadFiles -> repository.downloadFiles(action.fileGuids, action.forced)
                .andThen(Observable.just<Result>(Result.Done()))
        }
    }

    /**
     * A SAPI error keeps its server code, which the view turns into a message; other errors give
     * an empty code.
     */
    override fun mapError(throwable: Throwable): Result =
        Result.Failed(if (throwable is SAPIException) throwable.code ?: "" else "")

    /**
     * Depends only on the result and the previous state. Loading stays set through Succeeded until
     * the Loaded or Failed that ends the stream.
     */
    override fun reduce(result: Result, state: ModelState): ModelState {
        return when (result) {
            is Result.Loading -> state.copy(isLoading = true)
            is Result.Loaded ->
                // Another folder starts with nothing selected.
                if (result.path != state.currentPath) {
                    // A different folder clears every selection, including
                    // selectedTrackSubsetGuids, and leaves multiselect.
                    state.copy(
                        currentPath = result.path, entries = result.entries, isLoading = false,
                        selectedFolderGuids = emptySet(), selectedFilesGuids = emptySet(),
                        selectedTrackSubsetGuids = emptySet(), isMultiselect = false
                    )
                } else {
                    // The ids of the folders and files present after the reload; they are used to
                    // drop any selection whose item has disappeared.
                    val folderIds = result.entries.filterIsInstance<FolderEntry>().map { it.folderId }.toSet()
                    val fileIds = result.entries.filterIsInstance<ItemEntry>().map { it.guid }.toSet()
                    // For example, if files {f1, f2} are selected and the reload lists f2 and f3,
                    // the selection becomes {f2}. Multiselect and selectedTrackSubsetGuids are
                    // kept.
                    state.copy(
                        currentPath = result.path, entries = result.entries, isLoading = false,
                        selectedFolderGuids = state.selectedFolderGuids.intersect(folderIds),
                        selectedFilesGuids = state.selectedFilesGuids.intersect(fileIds)
                    )
                }
            is Result.ConnectedState -> state.copy(isConnected = result.connected)
            is Result.MultiselectState ->
                if (result.enabled) state.copy(isMultiselect = true)
                else state.copy(
                    isMultiselect = false, selectedFolderGuids = emptySet(),
                    selectedFilesGuids = emptySet(), selectedTrackSubsetGuids = emptySet()
                )
            is Result.Selection -> state.copy(
                selectedFolderGuids = result.folderGuids, selectedFilesGuids = result.fileGuids
            )
            is Result.TooMuchItems -> state
            is Result.Succeeded -> state.copy(
                isMultiselect = false, selectedFolderGuids = emptySet(),
                selectedFilesGuids = emptySet(), selectedTrackSubsetGuids = emptySet()
            )
            is Result.LinkCreated -> state
            is Result.Done -> state.copy(
                isLoading = false, isMultiselect = false, selectedFolderGuids = emptySet(),
                selectedFilesGuids = emptySet(), selectedTrackSubsetGuids = emptySet()
            )
            is Result.Failed -> state.copy(isLoading = false)
        }
    }

    /**
     * Returns null for every other result, including Loading, Loaded, Selection and Done.
     */
    override fun mapEvent(result: Result): ViewEffect? {
        return when (result) {
            is Result.Succeeded -> ViewEffect.SuccessEffect(result.messageKey)
            is Result.Failed -> ViewEffect.ErrorEffect(result.errorCode)
            is Result.TooMuchItems -> ViewEffect.TooMuchItemsEffect("multiselect_max_selectable_items_count_message", result.maxCount)
            is Result.LinkCreated -> ViewEffect.DisplayLinkEffect(result.link)
            else -> null
        }
    }
}
