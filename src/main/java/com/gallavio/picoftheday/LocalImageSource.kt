/*
 * Supplies at most one content-provider image, or none, for local generation.
 */
package com.gallavio.picoftheday

import io.reactivex.Maybe

interface LocalImageSource{
    fun getImages(): Maybe<PicOfTheDayBitmapLoader.ContentProviderImage>
}
