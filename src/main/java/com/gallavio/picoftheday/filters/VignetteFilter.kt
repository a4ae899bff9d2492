/*
 * Darkens a bitmap toward its borders in place by scaling each pixel's RGB by a factor that peaks
 * at the centre and drops to zero on the left and top edges. The pixels are written back into
 * inputImage, so the input bitmap must be mutable.
 */
package com.gallavio.picoftheday.filters

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.RangeUtils
import com.zomato.photofilters.imageprocessors.SubFilter
import kotlin.math.pow

class VignetteFilter(private val strength: Double) : SubFilter {

    override fun process(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)

        applyVignette(pixels, width, height)

        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }

    private fun applyVignette(pixels: IntArray, width: Int, height: Int) {
        for (i in 0 until width) {
            for (j in 0 until height) {
                val k = i.toDouble() / width
                val l = j.toDouble() / height
                // At the centre k = l = 0.5 gives 0.25 * 0.25 * 15 = 0.9375; at i = 0 or j = 0 the
                // gain is 0.
                val gain = k * (1 - k) * (l * (1 - l)) * 15
                // The gain stays below 1 everywhere, so a larger strength lowers mult further;
                // with strength 1 at the centre, a red of 200 becomes 187.
                val mult = gain.pow(strength).toFloat()
                val index = j * width + i
                val R = Color.red(pixels[index]) * mult
                val G = Color.green(pixels[index]) * mult
                val B = Color.blue(pixels[index]) * mult
                // Clamped channels are packed with Color.rgb, so alpha becomes opaque.
                pixels[index] = Color.rgb(RangeUtils.clamp(R.toInt(), 0, 255),
                        RangeUtils.clamp(G.toInt(), 0, 255),
                        RangeUtils.clamp(B.toInt(), 0, 255))
            }
        }
    }

}
