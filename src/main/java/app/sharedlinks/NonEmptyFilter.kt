/*
 * Maps a list of shared links to true when it has any.
 */
package app.sharedlinks

import com.gallavio.mediasharedlinks.model.MediaSharedLink
import io.reactivex.functions.Function

internal object NonEmptyFilter : Function<List<MediaSharedLink>, Boolean> {
  override fun apply(links: List<MediaSharedLink>) = links.isNotEmpty()
}
