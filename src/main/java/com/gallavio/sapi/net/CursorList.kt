/*
 * List extensions that read a cursor only from an ItemList, giving null or false for any other
 * list, and build ItemList results that carry a cursor.
 */
package com.gallavio.sapi.net

fun <T> List<T>.cursor(): String? =
    if (this is ItemList) cursor() else null

fun <T> List<T>.hasCursor(): Boolean =
    if (this is ItemList) hasCursor() else false

/**
 * The cursor comes from the appended list, not the receiver.
 */
infix fun <T> List<T>.plusWithCursor(elements: List<T>): List<T> =
    ItemList(this + elements, elements.cursor())

fun <T> List<T>.minusWithCursor(element: T): List<T> =
    ItemList(this - element, this.cursor())

fun <T, R> List<T>.mapWithCursor(transform: (T) -> R): List<R> =
    mapWithCursor(transform, this.cursor())

fun <T, R> List<T>.mapWithCursor(transform: (T) -> R, cursor: String?): List<R> {
    return ItemList(map(transform), cursor)
}
