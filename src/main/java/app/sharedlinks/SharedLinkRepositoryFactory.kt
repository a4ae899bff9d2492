/*
 * Builds a SharedLinkRepository without exposing the concrete class; both clients go straight to
 * its constructor.
 */
package app.sharedlinks

import com.gallavio.media.sapi.MediaRepository
import com.gallavio.mediasharedlinks.sapi.MediaSharedLinksService

object SharedLinkRepositoryFactory {

  @JvmStatic
  fun create(
    mediaSharedLinksClient: MediaSharedLinksService,
    mediaClient: MediaRepository,
  ): SharedLinkRepository {
    return SharedLinkRepositoryImpl(mediaSharedLinksClient, mediaClient)
  }
}
