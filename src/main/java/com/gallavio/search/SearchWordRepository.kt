package com.gallavio.search

/**
 * Supplies the word a search hint is built from, or null when there is none.
 */
interface SearchWordRepository {
    fun get(): String?
}
