/*
 * Reactive operations on media shared links: removal, an existence check, listing, and the items
 * that one link shares.
 */
package app.sharedlinks

import com.gallavio.media.model.Item
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.Observable

interface SharedLinkRepository {

  /**
   * Wraps the id in a one-element list, so implementations only need to supply removeLinks.
   */
  fun removeLink(linkId: Long): Completable {
    return removeLinks(listOf(linkId))
  }

  fun removeLinks(linkIds: List<Long>): Completable

  fun hasSharedLinks(): Observable<Boolean>

  fun getMediaSharedLinks(query: String? = null): Observable<List<MediaSharedLink>>

  fun getItemsSharedViaLink(linkId: Long): Observable<List<Item>>
}
