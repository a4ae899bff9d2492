/*
 * Rx mapper turning a storage record into its item path, via MediaMetadataUtils.
 */
package app.puzzle

import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import io.reactivex.functions.Function

object ItemToPath : Function<StorageRecord, String> {
    override fun apply(t: StorageRecord) = MediaMetadataUtils.getItemPath(t)
}
