/*
 * Turns a PicOfTheDay into a Bitmap. Remote pictures are fetched by guid through the image loader.
 * Local pictures are decoded from the MediaStore, given their filter if one is named, and then
 * rotated to match their EXIF orientation. The content wrapper opens streams and applies filters,
 * so the generator never touches the resolver or the effects directly. The local path reads the
 * same URI twice, once for pixels and once for EXIF.
 */
package com.gallavio.picoftheday

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface

import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.util.BitmapUtils

import java.io.InputStream

class PicOfTheDayBitmapGenerator(
        private val imageUrlProvider: ImageUrlSource,
        private val imageLoader: ImageLoader,
        private val contentResolver: ContentResolver,
        private val contentUtilsWrapper: ContentUtilsWrapper) {

    fun generateBitmap(picOfTheDay: PicOfTheDay): Bitmap {

        // The exhaustive when covers both Provider subtypes, so a new subtype would make this stop
        // compiling.
        return when (val provider = picOfTheDay.provider.toProvider()) {
            is Provider.Local -> generateLocal(picOfTheDay, provider)
            is Provider.Remote -> generateRemote(provider)
        }
    }

    private fun generateLocal(picOfTheDay: PicOfTheDay, local: Provider.Local): Bitmap {
        val uri: Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, local.id)

        val options = BitmapFactory.Options()
        // A mutable decode lets the filter and later steps work on a bitmap they can change.
        options.inMutable = true

        // This is a factory rather than a single stream, because decoding consumes and closes the
        // first stream and applyOrientation needs a fresh one.
        val imageInputStream = { contentUtilsWrapper.openStream(contentResolver, uri) }

        val bitmap = imageInputStream.invoke().use { inputStream ->
            val resultBitmap = BitmapFactory.decodeStream(inputStream, null, options)
            resultBitmap?.let {
                // Only a filtered picture is scaled, down to the 2048 limit before filtering.
                // Without a filter, the decoded bitmap is returned at full size.
                val filteredBitmap = picOfTheDay.filterName?.let { filterName ->
                    contentUtilsWrapper.applyFilter(
                            filterName,
                            scaleBitmap(it))
                }
                filteredBitmap ?: resultBitmap
            }
        }

        // If the stream cannot be opened or the decode fails, bitmap is null and this throws.
        return applyOrientation(bitmap!!, imageInputStream)
    }

    private fun applyOrientation(image: Bitmap, imageInputStream: () -> InputStream?): Bitmap {

        // A null stream, or any failure while reading EXIF, leaves the image unrotated.
        return imageInputStream.invoke()?.use { input ->
            runCatching {
                val exif = ExifInterface(input)
                // EXIF orientation values: 1 is normal, 3, 6 and 8 are rotated by 180, 90 and 270 degrees
                val orientation = exif.getAttributeInt("Orientation", 1)
                // For example, orientation 6 gives a 90° rotation, so a 4000×3000 bitmap becomes
                // 3000×4000.
                val rotation = when (orientation) {
                    6 -> 90
                    3 -> 180
                    8 -> 270
                    else -> 0
                }
                if (rotation != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(rotation.toFloat())
                    // This returns a new rotated copy. The `true` turns on bilinear filtering
                    // during the transform.
                    Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
                } else {
                    image
                }
            }.getOrElse {
                image
            }
        } ?: image
    }

    private fun scaleBitmap(image: Bitmap): Bitmap {

        // This passes 2048 with a `true` flag to the shared BitmapUtils helper, which does the
        // actual resizing.
        return BitmapUtils.scaleBitmap(image, 2048, true)
    }

    private fun generateRemote(remote: Provider.Remote): Bitmap {
        val imageUrl = imageUrlProvider.getUrl(remote.guid.toString())

        // blockingGet holds the calling thread until the loader emits, and rethrows the loader's
        // error if it fails.
        return imageLoader.load(imageUrl, ImageLoadOptions.create()).blockingGet()
    }

    class ContentUtilsWrapper {

        fun openStream(contentResolver: android.content.ContentResolver, uri: Uri): InputStream? {
            return contentResolver.openInputStream(uri)
        }

        fun applyFilter(filterName: String, bitmap: Bitmap): Bitmap {
            // The filter name must exactly match a POTDEffect constant, otherwise valueOf throws
            // IllegalArgumentException.
            return POTDEffect.valueOf(filterName).filter.processFilter(bitmap)
        }
    }
}
