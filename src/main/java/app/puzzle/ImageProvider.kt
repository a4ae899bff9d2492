/*
 * Contract for supplying one puzzle image source asynchronously as an Rx Single.
 */
package app.puzzle

import io.reactivex.Single

interface ImageProvider {

    fun get(): Single<PieceSource>

}
