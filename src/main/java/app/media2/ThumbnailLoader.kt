/*
 * Contract for showing an item's thumbnail in an ImageView; overloads take the item itself or its
 * id, name, type and etag.
 */
package app.media2

import android.widget.ImageView
import com.gallavio.media.model.Item

interface ThumbnailLoader {
    fun loadThumbnail(item: Item, imageView: ImageView)
    fun loadThumbnail(id: Long, name: String?, mediaType: Item.MediaType, etag: String?, imageView: ImageView)
    fun loadThumbnail(id: Long, name: String?, mediaType: String, etag: String?, imageView: ImageView)
}
