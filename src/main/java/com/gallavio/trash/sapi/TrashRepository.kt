/*
 * Declares emptying the trash as a Completable, which signals only completion or error.
 */
package com.gallavio.trash.sapi

import io.reactivex.Completable

interface TrashRepository {

    fun emptyTrash(): Completable
}
