package com.gallavio.util

import android.graphics.Bitmap

/**
 * Implementations decide how keys are stored; a load for an unknown key returns null.
 */
interface BitmapCache {
    /**
     * Saves the bitmap in the cache identified by [key].
     */
    fun saveBitmap(key: String, bitmap: Bitmap)

    /**
     * Load a bitmap from the cache, identified by the given [key].
     */
    fun loadBitmap(key: String): Bitmap?

    /**
     * Clear the cache, remove any stored bitmap.
     */
    fun clear()
}
