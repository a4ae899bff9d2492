/*
 * Supplies a search hint asynchronously, plus a default hint that is available right away.
 */
package com.gallavio.search

import io.reactivex.Single

interface SearchHintsProvider {
    val defaultHint: String
    fun get(): Single<String>
}
