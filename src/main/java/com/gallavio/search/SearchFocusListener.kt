/*
 * Callback fired by SearchHintViewHandler when its search view gains focus.
 */
package com.gallavio.search

interface SearchFocusListener {
    fun onSearchFocused()
}
