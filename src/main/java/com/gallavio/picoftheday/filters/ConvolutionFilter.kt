/*
 * Applies a square convolution kernel to a bitmap's RGB channels and returns the result in a copy
 * of the input. process reads both pixel arrays, lets applyKernel fill every output pixel from the
 * untouched input array through convolvePixel, then writes the copy back.
 */
package com.gallavio.picoftheday.filters

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.RangeUtils
import com.zomato.photofilters.imageprocessors.SubFilter
import kotlin.math.sqrt

class ConvolutionFilter(private val kernel: FloatArray) : SubFilter {

    companion object {
        /**
         * Bounds check for the neighbour at column i, row j; neighbours outside the image are
         * skipped, so they add nothing to the sum.
         */
        private fun inRange(i: Int, j: Int, width: Int, height: Int) =
                i >= 0 && j >= 0 && i < width && j < height
    }

    override fun process(inputImage: Bitmap): Bitmap {
        val outputImage = inputImage.copy(inputImage.config, true)

        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        val outputPixels = IntArray(width * height)

        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        outputImage.getPixels(outputPixels, 0, width, 0, 0, width, height)

        applyKernel(width, height, pixels, outputPixels, kernel)

        outputImage.setPixels(outputPixels, 0, width, 0, 0, width - 2, height - 2)
        return outputImage
    }

    private fun applyKernel(width: Int, height: Int, pixels: IntArray, outputPixels: IntArray, kernel: FloatArray) {
        for (i in 0 until width) {
            for (j in 0 until height) {
                // Reads only from pixels and writes only to outputPixels, so a computed pixel
                // never feeds into a later one.
                outputPixels[i + j * width] = convolvePixel(pixels, width, height, i, j, kernel)
            }
        }
    }

    private fun convolvePixel(pixels: IntArray, width: Int, height: Int, i: Int, j: Int, kernel: FloatArray): Int {
        // The kernel is read as square and row-major: 9 entries give kernelSize 3, and a size that
        // is not a perfect square is truncated, so 10 also gives 3.
        val kernelSize = sqrt(kernel.size.toDouble()).toInt()
        var R = 0
        var G = 0
        var B = 0

        for (n in 0 until kernelSize) {
            for (m in 0 until kernelSize) {
                // The window starts at the pixel itself and extends right and down, so for a 3x3
                // kernel pixel (i, j) sums columns i..i+2 and rows j..j+2; each weighted term is
                // truncated to Int before it is added.
                if (inRange(i + n, j + m, width, height)) {
                    R += (Color.red(pixels[i + n + width * (j + m)]) * kernel[n + kernelSize * m]).toInt()
                    G += (Color.green(pixels[i + n + width * (j + m)]) * kernel[n + kernelSize * m]).toInt()
                    B += (Color.blue(pixels[i + n + width * (j + m)]) * kernel[n + kernelSize * m]).toInt()
                }
            }
        }

        // Sums are clamped to 0..255, and Color.rgb makes the result opaque, so input alpha is
        // dropped.
        return Color.rgb(
            RangeUtils.clamp(R, 0, 255),
            RangeUtils.clamp(G, 0, 255),
            RangeUtils.clamp(B, 0, 255))
    }
}
