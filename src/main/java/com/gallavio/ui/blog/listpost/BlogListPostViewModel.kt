/*
 * Drives a blog's post-list screen in the MVI style. Each Intent becomes exactly one Action in
 * createActions, performLoad turns that Action into a stream of Results from BlogRepository, and
 * reduce folds each Result into a new ViewState. mapEvent turns some Results into one-shot side
 * effects. Author name and picture come from the blog's author profile when it is complete, and
 * otherwise from the signed-in user's data in Configuration. A full load emits Loading before its
 * data, so the screen shows progress first.
 */
package com.gallavio.ui.blog.listpost

import app.blog.BlogRepository
import app.blog.view.BlogSnapshot
import com.gallavio.blog.model.Blog
import com.gallavio.blog.model.BlogAuthorProfile
import com.gallavio.blog.model.BlogPost
import com.gallavio.client.configuration.Configuration
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * blogDomain supplies the blog, its post pages, its URL and saving; configuration supplies the
 * fallback author name and picture.
 */
class BlogListPostViewModel(
    private val blogDomain: BlogRepository,
    private val configuration: Configuration
) : MviViewModel<
        BlogListPostViewModel.Intent,
        BlogListPostViewModel.ViewState,
        BlogListPostViewModel.Action,
        BlogListPostViewModel.Result,
        BlogListPostViewModel.SideEffect>() {

    /**
     * Each intent carries the same payload as the action it maps to.
     */
    sealed class Intent {
        object LoadAllBlogInfoIntent : Intent()
        object ShareBlogIntent : Intent()
        data class LoadMorePostsIntent(val cursor: String) : Intent()
        object RefreshPostsListIntent : Intent()
        data class SaveBlogInfoIntent(val blogToSave: Blog) : Intent()
    }

    sealed class Action {
        object LoadAllBlogInfo : Action()
        data class LoadMorePosts(val cursor: String) : Action()
        object RefreshPostsList : Action()
        data class SaveBlog(val blogToSave: Blog) : Action()
        object ShareBlog : Action()
    }

    /**
     * Every loader's output is expressed as one of these, so reduce is the only place that state
     * changes.
     */
    sealed class Result {
        data class Error(val error: Throwable) : Result()
        object Loading : Result()
        object BlogMissingResult : Result()
        data class BlogInfoLoaded(
            val blog: Blog,
            val posts: List<BlogPost>,
            val cursor: String?,
            val blogAuthorProfile: BlogAuthorProfile?
        ) : Result()
        /**
         * MorePostsLoaded appends to the current list, while PostListRefreshed replaces it; both
         * replace the cursor.
         */
        data class MorePostsLoaded(val posts: List<BlogPost>, val cursor: String?) : Result()
        data class PostListRefreshed(val posts: List<BlogPost>, val cursor: String?) : Result()
        data class BlogShared(val blogUrl: String) : Result()
        data class BlogSaved(val savedBlog: Blog) : Result()
        object SaveBlogStarted : Result()
        object SaveBlogFinished : Result()
    }

    /**
     * Side effects are one-shot events, kept out of ViewState so they do not replay when the state
     * is re-rendered.
     */
    sealed class SideEffect {
        object NoEffect : SideEffect()
        data class ShowBlogShare(val link: String) : SideEffect()
    }

    /**
     * authorPicture is a boxed Array<Byte> built from the user's picture bytes with toTypedArray;
     * authorPictureUrl is used instead when the author profile is complete.
     */
    data class ViewState(
        val isLoading: Boolean,
        val posts: List<BlogPost>,
        val cover: Long? = null,
        val tagLine: String? = null,
        val name: String?,
        val blogUrl: String,
        val isPublic: Boolean,
        val clientDescriptionLimit: Int,
        val blogPostListCursor: String?,
        val isSaveBlogDone: Boolean,
        val isSaveBlogInProgress: Boolean,
        val authorFirstName: String? = null,
        val authorLastName: String? = null,
        val authorPictureUrl: String? = null,
        val authorPicture: Array<Byte>,
        val doesBlogExists: Boolean
    ) {
        companion object {
            /**
             * The state starts with isLoading true, so progress shows before the first result
             * arrives, and doesBlogExists stays false until a load or a save confirms the blog
             * exists.
             */
            fun initial() = ViewState(
                isLoading = true,
                posts = emptyList(),
                cover = null,
                tagLine = null,
                name = "",
                blogUrl = "",
                isPublic = false,
                clientDescriptionLimit = 2000,
                blogPostListCursor = null,
                isSaveBlogDone = false,
                isSaveBlogInProgress = false,
                authorFirstName = null,
                authorLastName = null,
                authorPictureUrl = null,
                authorPicture = emptyArray(),
                doesBlogExists = false
            )
        }

        /**
         * Only the loading flag is cleared; the posts and blog fields from earlier results stay as
         * they were, which is how an Error leaves the screen showing its last data.
         */
        fun reset() = copy(
            isLoading = false
        )

        fun startLoading() = copy(
            isLoading = true
        )
    }

    override fun initialState() = ViewState.initial()

    override fun createActions(
        intent: Intent,
        currentViewState: ViewState
    ): Observable<Action> {
        // The when is exhaustive over the sealed Intent class, so adding an intent without a
        // branch fails to compile.
        return when (intent) {
            is Intent.LoadAllBlogInfoIntent -> Observable.just(Action.LoadAllBlogInfo)
            Intent.ShareBlogIntent -> Observable.just(Action.ShareBlog)
            is Intent.LoadMorePostsIntent -> Observable.just(Action.LoadMorePosts(intent.cursor))
            is Intent.RefreshPostsListIntent -> Observable.just(Action.RefreshPostsList)
            is Intent.SaveBlogInfoIntent -> Observable.just(Action.SaveBlog(intent.blogToSave))
        }
    }

    /**
     * Each action selects one repository call; the returned Observable may emit several Results,
     * as loadAllBlogInfo does.
     */
    override fun performLoad(action: Action): Observable<Result> {
        return when (action) {
            is Action.LoadAllBlogInfo -> loadAllBlogInfo()
            is Action.LoadMorePosts -> loadMorePosts(action.cursor)
            Action.ShareBlog -> shareBlog()
            Action.RefreshPostsList -> refreshPosts()
            is Action.SaveBlog -> saveBlog(action.blogToSave)
        }
    }

    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        return when (result) {
            // Loading changes only the flag, keeping the current posts visible under the progress
            // indicator.
            Result.Loading -> currentViewState.startLoading()
            is Result.Error -> currentViewState.reset()
            // BlogMissingResult only clears loading and marks the blog absent; the posts and name
            // already in the state are left unchanged.
            Result.BlogMissingResult -> currentViewState.copy(
                isLoading = false,
                doesBlogExists = false
            )
            is Result.BlogInfoLoaded -> currentViewState
                .copy(
                    isLoading = false,
                    posts = result.posts,
                    cover = result.blog.coverid,
                    tagLine = result.blog.tagline,
                    name = result.blog.name,
                    blogUrl = result.blog.url,
                    isPublic = result.blog.isPublic,
                    blogPostListCursor = result.cursor,
                    doesBlogExists = true
                )
                .run {
                    // Fall back to the signed-in user's profile when the author profile is missing or incomplete
                    if (result.blogAuthorProfile == null || isProfileIncomplete(result.blogAuthorProfile))
                        // In this branch authorPictureUrl is not set, so it keeps any earlier
                        // value, and in the else branch authorPicture is likewise left untouched.
                        copy(
                            authorFirstName = configuration.profileModel?.firstName,
                            authorLastName = configuration.profileModel?.lastName,
                            authorPicture = configuration.userPicture?.toTypedArray() ?: emptyArray(),
                        )
                    else
                        copy(
                            authorFirstName = result.blogAuthorProfile?.firstName,
                            authorLastName = result.blogAuthorProfile?.lastName,
                            authorPictureUrl = result.blogAuthorProfile?.pictureUrl
                        )
                }
            is Result.MorePostsLoaded -> currentViewState.copy(
                posts = currentViewState.posts + result.posts,
                blogPostListCursor = result.cursor,
                authorFirstName = configuration.profileModel?.firstName,
                authorLastName = configuration.profileModel?.lastName,
                authorPicture = configuration.userPicture?.toTypedArray() ?: emptyArray(),
                doesBlogExists = true
            )
            is Result.BlogShared -> currentViewState.copy(
                blogUrl = result.blogUrl,
                isPublic = true
            )
            is Result.BlogSaved -> currentViewState.copy(
                isLoading = false,
                cover = result.savedBlog.coverid,
                tagLine = result.savedBlog.tagline,
                name = result.savedBlog.name,
                blogUrl = result.savedBlog.url,
                isPublic = result.savedBlog.isPublic,
                isSaveBlogDone = true,
                isSaveBlogInProgress = false,
                doesBlogExists = true
            )
            // SaveBlogStarted sets both the general loading flag and the save-specific flag;
            // BlogSaved and SaveBlogFinished clear both.
            Result.SaveBlogStarted -> currentViewState.copy(
                isLoading = true,
                isSaveBlogInProgress = true
            )
            Result.SaveBlogFinished -> currentViewState.copy(
                isLoading = false,
                isSaveBlogInProgress = false
            )
            is Result.PostListRefreshed -> currentViewState.copy(
                posts = result.posts,
                name = currentViewState.name,
                blogPostListCursor = result.cursor,
                authorFirstName = configuration.profileModel?.firstName,
                authorLastName = configuration.profileModel?.lastName,
                authorPicture = configuration.userPicture?.toTypedArray() ?: emptyArray(),
                doesBlogExists = true
            )
        }
    }

    /**
     * Only BlogShared carries a link to act on; SaveBlogFinished maps to NoEffect, and every other
     * result maps to null.
     */
    override fun mapEvent(result: Result): SideEffect? {
        return when (result) {
            Result.SaveBlogFinished -> SideEffect.NoEffect
            is Result.BlogShared -> SideEffect.ShowBlogShare(result.blogUrl)
            else -> null
        }
    }

    /**
     * If blogState completes without a value, toSingle substitutes BlogSnapshot.EMPTY, so a
     * missing blog becomes BlogMissingResult instead of an error. The work is subscribed on the IO
     * scheduler, and startWith puts Loading ahead of the data.
     */
    private fun loadAllBlogInfo(): Observable<Result> =
        blogDomain.blogState
            .toSingle(BlogSnapshot.EMPTY)
            .toObservable()
            .map { blogResult ->
                blogResult.run {
                    // The snapshot is compared with EMPTY by equality. A non-empty snapshot must
                    // hold both a blog and a post list, or the !! operators throw.
                    if (blogResult == BlogSnapshot.EMPTY)
                        Result.BlogMissingResult
                    else
                        Result.BlogInfoLoaded(
                            blog = blog!!,
                            posts = postList?.blogPosts!!,
                            cursor = postList?.cursor,
                            blogAuthorProfile = authorProfile
                        )
                }
            }
            .subscribeOn(Schedulers.io())
            .startWith(Result.Loading)

    /**
     * The cursor is passed to the repository unchanged, and each emitted page becomes one
     * MorePostsLoaded.
     */
    private fun loadMorePosts(cursor: String): Observable<Result> =
        blogDomain.getPostPage(cursor)
            .map { blogResult ->
                Result.MorePostsLoaded(
                    posts = blogResult.blogPosts,
                    cursor = blogResult.cursor
                )
            }

    /**
     * Refreshing reloads the post list from the repository, and the reducer then discards any
     * posts loaded earlier by paging.
     */
    private fun refreshPosts(): Observable<Result> =
        blogDomain.blogPosts
            .map { blogResult ->
                Result.PostListRefreshed(
                    posts = blogResult.blogPosts,
                    cursor = blogResult.cursor
                )
            }

    /**
     * Each emitted URL becomes BlogShared, which both marks the blog public in state and produces
     * a ShowBlogShare side effect carrying the URL.
     */
    private fun shareBlog(): Observable<Result> =
        blogDomain.blogUrl
            .map { blogUrl -> Result.BlogShared(blogUrl) }

    /**
     * The saved blog from the repository, not the blog that was passed in, is what reaches the
     * state.
     */
    private fun saveBlog(blog: Blog): Observable<Result> =
        blogDomain.saveBlog(blog)
            .map { savedBlog -> Result.BlogSaved(savedBlog) }

    /**
     * Errors become Result.Error, which reduce handles with reset, so a failed load only stops the
     * loading indicator.
     */
    override fun mapError(throwable: Throwable): Result = Result.Error(throwable)

    /**
     * A failed save yields SaveBlogFinished, which clears both loading flags while leaving
     * isSaveBlogDone false; failures of other actions are handled by the base class.
     */
    override fun onLoadError(action: Action, throwable: Throwable): Result {
        return when (action) {
            is Action.SaveBlog -> Result.SaveBlogFinished
            else -> super.onLoadError(action, throwable)
        }
    }

    /**
     * The profile counts as incomplete if any of the three fields is null; for example, a profile
     * with both names but no pictureUrl returns true and triggers the Configuration fallback.
     */
    private fun isProfileIncomplete(blogAuthorProfile: BlogAuthorProfile?): Boolean {
        return blogAuthorProfile == null
                || blogAuthorProfile.firstName == null
                || blogAuthorProfile.lastName == null
                || blogAuthorProfile.pictureUrl == null
    }
}
