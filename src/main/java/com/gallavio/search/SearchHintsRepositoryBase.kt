/*
 * Base for search hint repositories: on the computation scheduler it takes one word from
 * wordSource and places it in the localized "search_hint_word" template. Subclasses supply the
 * word source and the default hint.
 */
package com.gallavio.search

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.messages.MessageResolver
import com.gallavio.util.StringUtils

abstract class SearchHintsRepositoryBase(private val localization: MessageResolver) : SearchHintsProvider {
    /**
     * A null or blank word, or any error, yields defaultHint; otherwise a word such as "jazz"
     * replaces every ${WORD} in the template.
     */
    override fun get(): Single<String> =
        Observable.just(wordSource)
            .flatMap { wordSupplier -> wordSupplier.get()?.let { Observable.just(it) } ?: Observable.empty() }
            .filter { word -> word.trim().isNotEmpty() }
            .map { word -> formatSearchHint(word) }
            .first(defaultHint)
            .onErrorReturnItem(defaultHint)
            .subscribeOn(Schedulers.computation())

    protected abstract val wordSource: SearchWordRepository

    /**
     * Puts the word into the localized hint text, e.g. "Try searching for ${WORD}".
     */
    private fun formatSearchHint(word: String): String =
        StringUtils.replaceAllOccurrences(localization.lookup("search_hint_word"), "\${WORD}", word)
}
