/*
 * Docs flavor of the search hint repository: its default hint is the "search_hint_default_docs"
 * message, and its words come from the docs label provider, both resolved lazily on first use.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import app.messages.MessageResolver

class DocsSearchHintsRepository(
        localization: MessageResolver,
        private val searchLabelProvider: DocsSearchLabelProvider
) : SearchHintsRepositoryBase(localization) {
    constructor() : this(Controller.getInstance().localization, DocsSearchLabelProvider())

    override val defaultHint: String by lazy { localization.lookup("search_hint_default_docs") }
    override val wordSource: SearchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }
}
