/*
 * Shows a thumbnail for a media item: pictures and videos load a small server image by id and
 * etag, and other types get a file-type icon tinted inside a layer drawable. The picture path
 * clears the background and the file path clears the image, so a reused view doesn't keep the
 * other path's output.
 */
package app.media2

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import bd.com.robi.mydrive.R
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.media.model.Item
import com.gallavio.util.StringUtils

class ThumbnailLoaderImpl(
    private val context: Context,
    private val customization: Customization,
    private val imageLoader: ImageLoader,
    private val imageUrlProvider: ImageUrlSource
) : ThumbnailLoader {
    /**
     * Routes on the enum directly; any type other than Picture or Video falls to the file icon.
     */
    override fun loadThumbnail(item: Item, imageView: ImageView) {
        when (item.mediatype) {
            Item.MediaType.Picture, Item.MediaType.Video -> showPictureThumbnail(
                item.guid,
                item.etag,
                imageView
            )

            else -> showFileThumbnail(item.name, imageView)
        }
    }

    override fun loadThumbnail(
        id: Long,
        name: String?,
        mediaType: Item.MediaType,
        etag: String?,
        imageView: ImageView
    ) {
        // Delegates with the enum's string value, so routing depends on that value being exactly
        // "picture" or "video".
        val mediaTypeValue = mediaType.value
        loadThumbnail(id, name, mediaTypeValue, etag, imageView)
    }

    override fun loadThumbnail(id: Long, name: String?, mediaType: String, etag: String?, imageView: ImageView) {
        // Matching is exact and case-sensitive; for example "Picture" falls to the file icon.
        when (mediaType) {
            "picture", "video" -> showPictureThumbnail(id, etag, imageView)
            else -> showFileThumbnail(name, imageView)
        }
    }

    private fun showPictureThumbnail(id: Long, etag: String?, view: ImageView) {
        // Removes any file-type background left from an earlier file thumbnail in a reused view.
        view.setBackgroundResource(0)
        val options = ImageLoadOptions().apply {
            skipFade = true
            // Picasso crops only to a target size; fit takes the view's.
            fit = true
            centerCrop = true
            // placeholder drawable resource
            placeholderRes = R.drawable.picture_file_icon
        }
        imageLoader.loadInto(
            imageUrlProvider.getSmallUrl(
                id.toString(),
                etag
            ), view, options
        )
    }

    private fun showFileThumbnail(name: String?, view: ImageView) {
        val fileExtension = StringUtils.getFileExtension(name)
        // When the customization has no holder for the extension, nothing is set and the view
        // keeps whatever it showed before.
        customization.getFileTypeHolder(fileExtension)?.let { fileTypeHolder ->
            val iconColor = customization.getFileTypeColor(fileExtension)
            val iconColorInt = ResourcesCompat.getColor(context.applicationContext.resources, iconColor, null)
            val strokeColorInt = ResourcesCompat.getColor(
                context.applicationContext.resources,
                R.color.file_thumbnail_stroke,
                null
            )
            // The holder's value must be a drawable resource id; any other type throws
            // ClassCastException.
            val iconId = fileTypeHolder.value as Int
            val baseLayer = context.applicationContext.resources
                .getDrawable(R.drawable.common_imgfilethumb_small) as LayerDrawable
            val colorIndicatorLayer = baseLayer
                .findDrawableByLayerId(R.id.file_color_indicator)
            // SRC_IN keeps the layer's shape and replaces its colors with the file-type color.
            colorIndicatorLayer
                .setColorFilter(iconColorInt, PorterDuff.Mode.SRC_IN)
            val iconDrawable = ResourcesCompat
                .getDrawable(context.applicationContext.resources, iconId, null) as BitmapDrawable?
            iconDrawable!!.also {
                it.gravity = Gravity.CENTER
                it.setColorFilter(strokeColorInt, PorterDuff.Mode.SRC_IN)
            }
            baseLayer
                .setDrawableByLayerId(R.id.file_thumbnail_icon, iconDrawable)
            // The composed drawable goes in the background and the image is cleared so nothing
            // covers it.
            view.background = baseLayer
            view.setImageResource(0)
        }
    }
}
