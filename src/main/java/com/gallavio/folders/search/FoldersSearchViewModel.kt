/*
 * Drives a search screen for items inside one folder: intents become actions, actions become
 * streams of results, and each result is folded into an immutable ViewState. The folder id is set
 * by the initialize intent and stored in state, and later searches read it from there, so
 * initialization should come before searching. Searches go to the repository, and every error
 * collapses into one failure carrying a fixed message key.
 */
package com.gallavio.folders.search

import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable

class FoldersSearchViewModel(
    private val repository: FoldersViewRepository
) : MviViewModel<FoldersSearchViewModel.Intent, FoldersSearchViewModel.ViewState, FoldersSearchViewModel.Action, FoldersSearchViewModel.Result, FoldersSearchViewModel.Failure>() {

    sealed class Intent {
        class InitializeIntent(val folderId: String) : Intent()
        class SearchIntent(val searchQuery: String) : Intent()
    }

    sealed class Action {
        class Initialize(val folderId: String): Action()
        object ClearSearchAction: Action()
        class SearchAction(val folderId: String, val searchQuery: String) : Action()
    }

    sealed class Result {
        class InitializeResult(val folderId: String) : Result()
        object Loading : Result()
        class DisplaySearch(val searchQuery: String, val entries: List<ItemEntry>) : Result()
        class ErrorResult(val message: String) : Result()
    }

    sealed class Failure {
        data class Error(val message: String) : Failure()
    }

    /**
     * Starts with isLoading true and an empty folder id, so the view shows loading until an
     * InitializeResult or DisplaySearch arrives.
     */
    data class ViewState(
        val folderId: String = "",
        val searchQuery: String = "",
        val entries: List<ItemEntry> = listOf(),
        val isLoading: Boolean = true
    )

    override fun initialState(): ViewState = ViewState()

    override fun createActions(intent: Intent, currentViewState: ViewState): Observable<Action> {
        return when (intent) {
            is Intent.SearchIntent -> when {
                // An empty query clears the results without touching the repository.
                intent.searchQuery.isEmpty() -> Observable.just(Action.ClearSearchAction)
                // A query equal to the current one emits nothing, so repeating text does not
                // search again; with state "ab", intent "abc" searches and intent "ab" does not.
                intent.searchQuery != currentViewState.searchQuery -> Observable.just(Action.SearchAction(
                    searchQuery = intent.searchQuery,
                    folderId = currentViewState.folderId
                ))
                else -> Observable.empty()
            }
            is Intent.InitializeIntent -> Observable.just(Action.Initialize(folderId = intent.folderId))
        }
    }

    override fun performLoad(action: Action): Observable<Result> {
        return when (action) {
            is Action.Initialize -> Observable.just(Result.InitializeResult(action.folderId))
            is Action.ClearSearchAction -> Observable.just(Result.DisplaySearch("", listOf()))
            is Action.SearchAction -> {
                // startWith puts Loading ahead of the repository's single result, so the state
                // turns to loading before the search completes.
                repository.searchItems(action.searchQuery, action.folderId)
                    .map<Result> { Result.DisplaySearch(action.searchQuery, entries = it) }
                    .toObservable()
                    .startWith(Result.Loading)
            }
        }
    }

    /**
     * Every result except Loading clears isLoading, and ErrorResult leaves the query and entries
     * as they were.
     */
    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        return when (result) {
            is Result.InitializeResult -> currentViewState.copy(folderId = result.folderId, isLoading = false)
            is Result.DisplaySearch -> currentViewState.copy(searchQuery = result.searchQuery, entries = result.entries, isLoading = false)
            is Result.Loading -> currentViewState.copy(isLoading = true)
            is Result.ErrorResult -> currentViewState.copy(isLoading = false)
        }
    }

    /**
     * The throwable is ignored, so every error becomes the same message key.
     */
    override fun mapError(throwable: Throwable): Result {
        return Result.ErrorResult("common_something_went_wrong_please_try_again")
    }

    /**
     * Only ErrorResult produces a Failure; other results give null.
     */
    override fun mapEvent(result: Result): Failure? {
        return when(result) {
            is Result.ErrorResult -> Failure.Error(result.message)
            else -> {
                null
            }
        }
    }
}
