package com.gallavio.picoftheday

import com.zomato.photofilters.imageprocessors.Filter

/**
 * The effects a local picture of the day is drawn with; a picture keeps the effect's name
 * (PicOfTheDay.filterName) and the bitmap generator looks the effect up by it.
 */
enum class POTDEffect(val filter: Filter) {
    THE_ONLY_FILTER_WE_LIKE(FilterFactory().buildFilterChain())
}
