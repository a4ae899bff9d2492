/*
 * Implements the repository by forwarding link calls to the shared-links service and item calls to
 * the media repository. Every call subscribes on the IO scheduler, and every read converts the
 * client's result to an Observable.
 */
package app.sharedlinks

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaRepository
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.mediasharedlinks.sapi.MediaSharedLinksService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class SharedLinkRepositoryImpl(
  private val mediaSharedLinksClient: MediaSharedLinksService,
  private val mediaClient: MediaRepository,
) : SharedLinkRepository {

  override fun removeLinks(linkIds: List<Long>): Completable =
    mediaSharedLinksClient.deleteLinks(linkIds).subscribeOn(Schedulers.io())

  override fun hasSharedLinks(): Observable<Boolean> =
    mediaSharedLinksClient
      // A single link is enough to tell whether any exist
      .getMediaSharedLinks(limit = 1)
      .subscribeOn(Schedulers.io())
      .map(NonEmptyFilter)
      .toObservable()

  /**
   * The optional query is passed to the client as its cursor argument, and null is forwarded
   * unchanged.
   */
  override fun getMediaSharedLinks(query: String?): Observable<List<MediaSharedLink>> =
    mediaSharedLinksClient
      .getMediaSharedLinks(cursor = query)
      .subscribeOn(Schedulers.io())
      .toObservable()

  override fun getItemsSharedViaLink(linkId: Long): Observable<List<Item>> =
    mediaClient
      .getItemsSharedViaLink(linkId)
      .subscribeOn(Schedulers.io())
      .toObservable()
}
