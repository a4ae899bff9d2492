package com.gallavio.sapi.net

/**
 * One page of items as a read-only list, together with the cursor that asks the server for the
 * next page; a null or empty cursor means there is no next page.
 */
class ItemList<T>(private val items: List<T>, private val nextCursor: String? = null) : List<T> by items {

    fun cursor(): String? = nextCursor

    fun hasCursor(): Boolean = !nextCursor.isNullOrEmpty()
}
