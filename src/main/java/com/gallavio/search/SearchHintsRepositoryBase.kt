package com.gallavio.search

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.messages.MessageResolver

/**
 * Emits the formatted word, or defaultHint when the source returns null or only whitespace.
 */
abstract class SearchHintsRepositoryBase(localization: MessageResolver) : SearchHintsProvider {
    override fun get(): Single<String> =
        Observable.just(wordSource)
            .flatMap { wordSupplier -> wordSupplier.get()?.let { Observable.just(it) } ?: Observable.empty() }
            .filter { word -> word.trim().isNotEmpty() }
            .map { word -> formatSearchHint(word) }
            .first(defaultHint)
            .a(defaultHint)
            .b(Schedulers.computation())

    protected abstract val wordSource: SearchWordRepository
}
