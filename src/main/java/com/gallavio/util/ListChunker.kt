package com.gallavio.util

/**
 * Example: 5 elements with size 2 give [2, 2, 1]; a non-positive size makes chunked throw.
 */
class ListChunker {
    companion object {
        /**
         * Splits the [list] into consecutive lists of no more than [maxChunkSize] elements each,
         * and returns the list of the produced chunk lists.
         */
        @JvmStatic
        fun <T> chunked(list: List<T>, maxChunkSize: Int): List<List<T>> = list.chunked(maxChunkSize)
    }
}
