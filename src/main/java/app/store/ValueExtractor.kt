/*
 * Rx mapper returning the value half of a Store change pair.
 */
package app.store

import com.gallavio.util.Pair
import io.reactivex.functions.Function

internal object ValueExtractor : Function<Pair<String, Any>, Any> {
    override fun apply(pair: Pair<String, Any>): Any {
        return pair.right
    }
}
