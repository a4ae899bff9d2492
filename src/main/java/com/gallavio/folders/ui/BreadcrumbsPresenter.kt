/*
 * Shows a FolderPath as breadcrumb items on a BreadcrumbsView and turns taps on those items into
 * OpenFolder intents for subscribers of observeIntents. Callers drive it through bind, which
 * stores the path, then the hidden flag, and only then recomputes visibility from both. Path,
 * hidden flag and the constructor's hideRoot setting together decide the view's visibility.
 */
package com.gallavio.folders.ui

import android.view.View
import com.gallavio.folders.FolderPath
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import moe.seldato.common.view.breadcrumbs.BreadcrumbsView
import moe.seldato.common.view.breadcrumbs.BreadcrumbsCallback

class BreadcrumbsPresenter(
        private val breadcrumbsView: BreadcrumbsView,
        private val hideRoot: Boolean
) {
    sealed class Intent {
        class OpenFolder(val folderPath: FolderPath) : Intent()
    }

    private var currentPath: FolderPath? = null
    private var hidden = false

    /**
     * A PublishRelay never terminates, so subscribers only get intents emitted after they
     * subscribe.
     */
    private val intents = PublishRelay.create<Intent>()

    fun observeIntents(): Observable<Intent> = intents

    init {
        breadcrumbsView.setCallback(
                object : BreadcrumbsCallback<FolderBreadcrumbItem> {
                    // Going back and going to a new location both emit the same intent for the
                    // tapped item's path.
                    override fun onNavigateBack(item: FolderBreadcrumbItem, pos: Int) {
                        intents.accept(Intent.OpenFolder(item.path))
                    }

                    override fun onNavigateNewLocation(item: FolderBreadcrumbItem, pos: Int) {
                        intents.accept(Intent.OpenFolder(item.path))
                    }
                }
        )
    }

    fun bind(path: FolderPath, hidden: Boolean) {
        setCurrentPath(path)
        setHidden(hidden)
        // Runs last so it overrides the VISIBLE that setCurrentPath sets when the path changes.
        updateVisibility()
    }

    private fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    private fun setCurrentPath(path: FolderPath) {
        // Items are rebuilt only when the path differs, so binding the same path again leaves the
        // view's items untouched.
        if (path != currentPath) {
            currentPath = path.copy()
            currentPath?.let { currentPath ->
                breadcrumbsView.visibility = View.VISIBLE
                // Each breadcrumb pairs an entry's name with the path that pathToParent gives for
                // that entry, which is what a tap later emits.
                breadcrumbsView.setItems(
                        currentPath.entries
                                .map { entry ->
                                    FolderBreadcrumbItem(
                                            entry.name,
                                            currentPath.pathToParent(entry)
                                    )
                                }
                                .toList()
                )
            }
        }
    }

    private fun updateVisibility() {
        val pathEntriesCount = (currentPath?.entries?.size ?: 0)
        // A missing path counts as 0 entries; with hideRoot true, 0 or 1 entries hides the bar.
        val currentPathVisible = !(hideRoot and (pathEntriesCount <= 1))
        breadcrumbsView.visibility =
                when {
                    // E.g. hideRoot true and one entry gives GONE whatever hidden is; hideRoot
                    // false and hidden true gives INVISIBLE, which keeps its layout space.
                    currentPathVisible and hidden -> View.INVISIBLE
                    currentPathVisible and !hidden -> View.VISIBLE
                    else -> View.GONE
                }
    }

    /**
     * Before the first bind this returns FolderPath.EMPTY instead of null.
     */
    fun getCurrentPath(): FolderPath = currentPath ?: FolderPath.EMPTY
}
