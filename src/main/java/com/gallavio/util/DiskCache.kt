package com.gallavio.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.disklrucache.DiskLruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * A cache which loads and stores bitmaps on the disk.
 * Cache keys are always hashed.
 */
class DiskCache(private val context: Context) : BitmapCache {

    /**
     * The cache is opened at construction, so the directory is created on first use.
     */
    private var diskLruCache = openCache()

    private fun openCache(): DiskLruCache =
        DiskLruCache.open(getDiskCacheDir(context), APP_VERSION, SINGLE_ENTRY_PER_KEY, MAX_SIZE)

    // reads the first value of the entry stored under the hashed key, if any
    private fun openStream(key: String): InputStream? = diskLruCache
        .get(key.md5())
        ?.getFile(0)?.inputStream()

    // deletes the whole cache and opens a fresh one
    override fun clear() {
        diskLruCache.delete()
        // Reopened so this instance stays usable after clearing.
        diskLruCache = openCache()
    }

    private fun getDiskCacheDir(context: Context): File =
        File("${context.cacheDir.path}${File.separator}$DIRECTORY_NAME")

    override fun loadBitmap(key: String): Bitmap? = openStream(key)?.use(BitmapFactory::decodeStream)

    override fun saveBitmap(key: String, bitmap: Bitmap) {
        // RGB_565 drops alpha, which JPEG cannot store anyway.
        val rgbBitmap = bitmap.copy(Bitmap.Config.RGB_565, false)
        val byteArray = compressToBytes(rgbBitmap)
        writeStream(key, byteArray.inputStream())
    }

    private fun compressToBytes(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().apply {
        // JPEG quality 95 of 100.
        bitmap.compress(COMPRESS_FORMAT, 95, this)
    }.toByteArray()

    // copies the stream into the entry's first value, committing the edit on success
    // and aborting it on failure
    private fun writeStream(key: String, stream: InputStream) {
        // Hashed keys give fixed-length hex names, whatever the caller's key holds.
        val editor = diskLruCache.edit(key.md5()) ?: return
        try {
            val outputStream = editor.getFile(0).outputStream()
            stream.use {
                outputStream.use { out ->
                    stream.copyTo(out)
                }
                // Reached only after the output stream is closed, so all bytes are written first.
                editor.commit()
            }
        } catch (e: Exception) {
            editor.abort()
        }
    }

    companion object {
        /**
         * 100 megabytes, that is 104857600 bytes.
         */
        private val MAX_SIZE = megabytesToBytes(100L)
        private const val DIRECTORY_NAME = "DiskCache"
        private const val APP_VERSION = 1
        /**
         * Each entry holds one value, so reads and writes both use index 0.
         */
        private const val SINGLE_ENTRY_PER_KEY = 1
        private val COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG
    }
}
