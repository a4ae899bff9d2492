/*
 * Builds a fixed filter chain from the photofilters library: a convolution with a matrix from
 * buildColorMatrix, then a vignette, a saturation step and a color overlay, added in that order.
 */
package com.gallavio.picoftheday

import com.gallavio.picoftheday.filters.ConvolutionFilter
import com.gallavio.picoftheday.filters.VignetteFilter
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubFilter

internal class FilterFactory {

    companion object {
        /**
         * Passed in order as the red, green and blue arguments of the overlay step.
         */
        private val luminanceWeights = arrayOf(0.438f, 0.258f, 0.078f)
    }

    fun buildFilterChain(): Filter {
        val filterPack = Filter()
        filterPack.addSubFilter(ConvolutionFilter(buildColorMatrix(1.0f)))
        filterPack.addSubFilter(VignetteFilter(0.75))
        filterPack.addSubFilter(SaturationSubFilter(0.0f))
        filterPack.addSubFilter(ColorOverlaySubFilter(255, luminanceWeights[0], luminanceWeights[1], luminanceWeights[2]))
        return filterPack;
    }

    /**
     * Nine entries, with -value at index 3 and value at index 5; for 1.0f this gives
     * 0,0,0,-1,1,1,0,0,0.
     */
    fun buildColorMatrix(value: Float) = floatArrayOf(
            0.0f, 0.0f, 0.0f, -value,
            1.0f, value,
            0.0f, 0.0f, 0.0f)
}
