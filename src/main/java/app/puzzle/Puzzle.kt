/*
 * Holds a puzzle's pieces in their current grid order, with its layout and image source. A list
 * index is a grid position. swapPieces reorders the list and rewrites each moved piece's
 * currentPosition, and isSolved checks that every piece is back at its originalPosition.
 */
package app.puzzle

import java.util.Collections

data class Puzzle(
		val pieces: MutableList<PuzzlePiece>,
		val layout: PuzzleLayout,
		val source: PieceSource
) {

	fun getPiece(position: Int): PuzzlePiece = pieces[position]

	val isSolved: Boolean
		get() = pieces.map { it.isInPlace }.reduce { a, b -> a && b }

    fun getPieceCount() = pieces.size

    /**
     * Example: swapPieces(0, 3) moves the piece from index 3 to index 0 and sets its
     * currentPosition to 0, and the reverse for the other piece.
     */
    fun swapPieces(from: Int, to: Int) {
        Collections.swap(pieces, from, to)
        pieces[from].currentPosition = from
        pieces[to].currentPosition = to
    }

    private fun samePieces(a: List<PuzzlePiece>, b: List<PuzzlePiece>) =
            a.size == b.size && a.zip(b).all { (x, y) -> x == y }

    override fun equals(other: Any?): Boolean =
            super.equals(other) && (other as? Puzzle)?.let { samePieces(it.pieces, pieces) } ?: false

    override fun hashCode(): Int = super.hashCode()
}
