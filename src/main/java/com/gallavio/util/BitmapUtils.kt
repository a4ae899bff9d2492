package com.gallavio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gallavio.client.source.ScaleInfo
import com.gallavio.sapisync.source.util.HttpDownloader
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Helper to handle bitmaps
 *
 */
object BitmapUtils {

    /**
     * Download a bitmap from the given URL
     * @param url the bitmap URL
     * @return the Bitmap or null in case of error
     */
    fun downloadBitmap(url: String): Bitmap? {
        val fd = HttpDownloader()
        val baos = ByteArrayOutputStream()
        // download the bitmap
        try {
            fd.download(url, baos)
            // This yields null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size())
        } catch (e: Exception) {
            // Any download or decode failure ends here and returns null.
            AppLogger.error("BitmapUtils", { "Error downloading the image" }, e)
            return null
        } finally {
            try {
                baos.close()
            } catch (e: IOException) {
                // a failed close is ignored
            }
        }
    }

    /**
     * Scale a bitmap to the desired width
     * @param input The input bitmap to scale
     * @param desiredWidth The desired width of the output bitmap
     * @param recycleInput True if the input should be recycled
     * @return The scaled Bitmap or the original input bitmap in case of errors
     */
    fun scaleBitmap(input: Bitmap, desiredWidth: Int, recycleInput: Boolean): Bitmap {
        try {
            // Zero dimensions fall back to the default scale instead of computing from them.
            val scale = if (input.width != 0 && input.height != 0) {
                ScaleInfo.computeScale(input.width, input.height)
            } else {
                ScaleInfo.defaultScale()
            }
            // Example: width 200 with scale 2.0 gives height 100; a non-positive scale gives a
            // square.
            val desiredHeight = if (scale > 0) (desiredWidth / scale).toInt() else desiredWidth
            val scaled = Bitmap.createScaledBitmap(input, desiredWidth, desiredHeight, false)
            // createScaledBitmap can return the input itself, and recycling it would destroy the
            // result.
            if (scaled != input && recycleInput) {
                input.recycle()
            }
            return scaled
        } catch (e: Exception) {
            AppLogger.error("BitmapUtils", { "Error in bitmap scaling" }, e)
        }
        // On failure the input is returned and never recycled.
        return input
    }
}
