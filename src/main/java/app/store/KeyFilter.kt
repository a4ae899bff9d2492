/*
 * Rx predicate keeping only change pairs whose left element equals the given key.
 */
package app.store

import com.gallavio.util.Pair
import io.reactivex.functions.Predicate

internal class KeyFilter(private val key: String): Predicate<Pair<String, Any>> {
    override fun test(pair: Pair<String, Any>): Boolean {
        return pair.left == key
    }
}
