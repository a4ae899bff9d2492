/*
 * Asynchronous operation that empties the trash, reporting only completion or failure.
 */
package app.trash

import io.reactivex.Completable

interface TrashService {
    fun emptyTrash(): Completable
}
