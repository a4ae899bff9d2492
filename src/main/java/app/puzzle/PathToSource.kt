/*
 * Rx mapper that wraps a path string in a PathPieceSource.
 */
package app.puzzle

import io.reactivex.functions.Function

object PathToSource : Function<String, PieceSource> {
    override fun apply(t: String) = PathPieceSource(t)
}
