package com.gallavio.util

import io.reactivex.functions.Function

/**
 * Adapts functions of many typed arguments to the array combiner that
 * Observable.combineLatest takes for more than nine sources.
 */
object ArrayFunctions {

    /**
     * @return a combiner that passes the fourteen values of the array, in order, to the function
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> fromFunction14(
        function: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14) -> R
    ): Function<Array<Any>, R> = Function { values ->
        if (values.size != 14) {
            throw IllegalArgumentException("Array of size 14 expected but got ${values.size}")
        }
        function(
            values[0] as T1, values[1] as T2, values[2] as T3, values[3] as T4,
            values[4] as T5, values[5] as T6, values[6] as T7, values[7] as T8,
            values[8] as T9, values[9] as T10, values[10] as T11, values[11] as T12,
            values[12] as T13, values[13] as T14
        )
    }
}
