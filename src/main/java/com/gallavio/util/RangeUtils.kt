package com.gallavio.util

/**
 * A bit of math
 *
 */
class RangeUtils {
    companion object {
        /**
         * Clamp a value to a given range. The return value is in [min; max] interval.
         * Example:
         *  clamp(2, 0, 10) == 2
         *  clamp(-4, 0, 10) == 0
         *  clamp(50, 0, 40) == 40
         * @param value the value to clamp
         * @param min value is clamped at min limit
         * @param max value is clamped at max limit
         * @return the value clamped in the desired range.
         */
        fun <T : Comparable<T>> clamp(value: T, min: T, max: T): T {
            // The value is capped at max first, then raised to min, so min wins when min > max:
            // clamp(5, 10, 0) == 10.
            return min.coerceAtLeast(max.coerceAtMost(value))
        }
    }
}
