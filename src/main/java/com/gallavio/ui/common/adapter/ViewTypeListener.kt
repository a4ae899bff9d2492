package com.gallavio.ui.common.adapter

/**
 * An adapter that lays its items out by the number of columns of its grid; told again whenever
 * that number changes.
 */
interface ViewTypeListener {
    fun setViewType(spanCount: Int)
}
