/*
 * Drives the blog post detail screen through an intent, action, result and state pipeline. Each
 * intent becomes one matching action, and performLoad runs that action against the blog repository
 * on the IO scheduler. reduce then turns each result into a new view state. A failure tied to an
 * action becomes that action's failure result, while mapError wraps any other throwable as
 * GenericError. A successful delete leaves the state unchanged and surfaces as the NoEffect event.
 */
package com.gallavio.ui.blog.detailpost

import app.blog.BlogRepository
import com.gallavio.blog.model.BlogPost
import com.gallavio.media.model.Item
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal class DetailBlogPostViewModel (
    private val blogDomain: BlogRepository
) : MviViewModel<DetailBlogPostViewModel.Intent, DetailBlogPostViewModel.ViewState, DetailBlogPostViewModel.Action,
        DetailBlogPostViewModel.Result, DetailBlogPostViewModel.Effect>() {

    /**
     * The starting state has no post, no items, no error and no save running.
     */
    override fun initialState(): ViewState {
        return ViewState()
    }

    /**
     * Each intent maps one-to-one to an action carrying the same post, and the current view state
     * is not consulted.
     */
    override fun createActions(intent: Intent, currentViewState: ViewState): Observable<Action> = when(intent) {
        is Intent.Save -> Observable.just(Action.Save(intent.blogPost))
        is Intent.LoadItemsInfo -> Observable.just(Action.LoadItemsInfo(intent.blogPost))
        is Intent.Delete -> Observable.just(Action.Delete(intent.blogPost))
    }

    override fun performLoad(action: Action): Observable<Result> {
        return when (action) {
            is Action.Save -> saveBlogPost(action.blogPost)
            is Action.LoadItemsInfo -> loadItemsInfo(action.blogPost)
            is Action.Delete -> deleteBlogPost(action.blogPost)
        }
    }

    /**
     * Every named branch builds a fresh ViewState from defaults, so only that result's field
     * survives. For example, SaveSuccess after LoadItemsInfoSuccess clears postItems and sets
     * currentBlogPost. The fallback is reached only by DeleteSuccess, which keeps the previous
     * state.
     */
    override fun reduce(result: Result, currentViewState: ViewState) = when (result) {
        Result.SaveInProgress -> ViewState(saveInProgress = true)
        is Result.SaveSuccess -> ViewState(currentBlogPost = result.blogPost)
        is Result.SaveFailure -> ViewState(error = result.throwable)
        is Result.LoadItemsInfoSuccess -> ViewState(postItems = result.items)
        is Result.LoadItemsInfoFailure -> ViewState(error = result.throwable)
        is Result.DeleteFailure -> ViewState(error = result.throwable)
        is Result.GenericError -> ViewState(error = result.throwable)
        else -> currentViewState
    }

    override fun mapError(throwable: Throwable): Result {
        return Result.GenericError(throwable)
    }

    /**
     * The when is exhaustive over the sealed Action, so adding an action requires a matching
     * failure result here.
     */
    override fun onLoadError(action: Action, throwable: Throwable): Result {
        return when(action) {
            is Action.Save -> Result.SaveFailure(throwable)
            is Action.LoadItemsInfo -> Result.LoadItemsInfoFailure(throwable)
            is Action.Delete -> Result.DeleteFailure(throwable)
        }
    }

    /**
     * Only DeleteSuccess maps to an effect; every other result returns null.
     */
    override fun mapEvent(result: Result): Effect? {
        return when(result) {
            is Result.DeleteSuccess -> Effect.NoEffect
            else -> null
        }
    }

    /**
     * Each item list the repository emits becomes one LoadItemsInfoSuccess. subscribeOn runs the
     * repository call on the IO scheduler.
     */
    private fun loadItemsInfo(post: BlogPost): Observable<Result> {
        return blogDomain.getPostItems(post.id)
            .map(LoadItemsInfoResultMapper)
            .subscribeOn(Schedulers.io())
    }

    /**
     * startWith puts SaveInProgress ahead of the save's own results, so the state shows progress
     * until SaveSuccess replaces it.
     */
    private fun saveBlogPost(post: BlogPost): Observable<Result> {
        return blogDomain.savePost(post)
            .map(SaveResultMapper)
            .subscribeOn(Schedulers.io())
            .startWith(Result.SaveInProgress)
    }

    private object LoadItemsInfoResultMapper : Function<List<Item>, Result> {
        override fun apply(items: List<Item>): Result = Result.LoadItemsInfoSuccess(items)
    }

    private object SaveResultMapper : Function<BlogPost, Result> {
        override fun apply(post: BlogPost): Result = Result.SaveSuccess(post)
    }

    /**
     * The post is wrapped in a one-element list for the batch delete call.
     */
    private fun deleteBlogPost(post: BlogPost): Observable<Result> {
        return blogDomain.deletePosts(listOf(post))
            .map(DeleteResultMapper)
            .subscribeOn(Schedulers.io())
    }

    private object DeleteResultMapper : Function<List<BlogPost>, Result> {
        /**
         * The deleted posts are discarded; any emission counts as success.
         */
        override fun apply(t: List<BlogPost>): Result = Result.DeleteSuccess
    }

    sealed class Intent {
        data class Save(val blogPost: BlogPost) : Intent()
        data class LoadItemsInfo(val blogPost: BlogPost) : Intent()
        data class Delete(val blogPost: BlogPost) : Intent()
    }

    sealed class Action {
        data class Save(val blogPost: BlogPost) : Action()
        data class LoadItemsInfo(val blogPost: BlogPost) : Action()
        data class Delete(val blogPost: BlogPost) : Action()
    }

    /**
     * Failure results carry the throwable so reduce can place it in ViewState.error.
     */
    sealed class Result {
        object SaveInProgress : Result()
        data class SaveSuccess(val blogPost: BlogPost) : Result()
        data class SaveFailure(val throwable: Throwable) : Result()
        data class LoadItemsInfoSuccess(val items: List<Item>) : Result()
        data class LoadItemsInfoFailure(val throwable: Throwable) : Result()
        object DeleteSuccess : Result()
        data class DeleteFailure(val throwable: Throwable) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    /**
     * At most one field holds a non-default value, because reduce builds each state from a single
     * result.
     */
    data class ViewState(
        val currentBlogPost: BlogPost? = null,
        val saveInProgress: Boolean = false,
        val error: Throwable? = null,
        val postItems: List<Item>? = null
    )

    /**
     * NoEffect is the only effect, produced after a successful delete.
     */
    sealed class Effect {
        object NoEffect : Effect()
    }
}
