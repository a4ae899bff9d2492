/*
 * Delegates trash emptying to the repository, moving the work to the IO scheduler.
 */
package app.trash

import com.gallavio.client.controller.ServerCaps
import com.gallavio.trash.sapi.TrashRepository
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class TrashServiceImpl(
    private val trashClient: TrashRepository,
    serverCaps: ServerCaps
) : TrashService {
    override fun emptyTrash(): Completable {
        // subscribeOn makes the request start on an IO thread whatever thread subscribes.
        return trashClient.emptyTrash().subscribeOn(Schedulers.io())
    }

    companion object
}
