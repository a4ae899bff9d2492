/*
 * Holds a partial and total pair and derives a percentage for display.
 */
package com.gallavio.util

/**
 * A simple data class for progress notification.
 *
 */
data class Progress(val partial: Long, val total: Long) {
    override fun toString() = "$partial/$total ($percent%)"

    val percent: Int
        get() {
            // Multiplying before dividing keeps integer precision, so 50 of 200 gives 25; a zero
            // or negative total gives 0.
            val percent = if (total > 0) {
                (partial * 100 / total).toInt()
            } else {
                0
            }
            // Out-of-range results are clamped, so 300 of 200 gives 100.
            @Suppress("LiftReturnOrAssignment")
            if (percent < 0) {
                return 0
            } else {
                return if (percent > 100) 100 else percent
            }
        }
}
