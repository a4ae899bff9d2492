/*
 * Resolves the action bar title from controller state on every call, with nothing cached. getTitle
 * first checks for a search filter outside folder-filter mode, and only in that case consults
 * computeTitle; otherwise multi-select mode wins over the default. defaultTitle is open so
 * subclasses can replace the app-name fallback.
 */
package com.gallavio.client.controller.actionbartitle

import app.messages.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

open class DefaultActionBarTitle(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver,
    private val multiSelectTitleComputer: MultiSelectTitleComputer = MultiSelectTitleComputer(
        controller,
        localization
    )
) : ActionBarTitleProvider {

    /**
     * Reached only when a search filter is set; even then, a null viewFilter still falls back to
     * defaultTitle.
     */
    private fun computeTitle(): String {
        return with(controller) {
            when {
                viewFilter == null -> defaultTitle
                isMultiSelectModeActive -> computeMultiSelectTitle()
                else -> viewFilter!!.getTitle(localization)
            }
        }
    }

    private fun computeMultiSelectTitle(): String {
        return multiSelectTitleComputer.getTitle()
    }

    override fun getTitle(): String? {
        return with(controller) {
            when {
                hasSearchFilter() && !isFolderFilterActive -> computeTitle()
                isMultiSelectModeActive -> computeMultiSelectTitle()
                else -> defaultTitle
            }
        }
    }

    protected open val defaultTitle: String
        get() = localization.lookup("app_name")
}
