package app.puzzle

/**
 * User actions on a puzzle; only Swap carries data, the two exchanged positions.
 */
sealed class PuzzleEvent {
    data class Swap(val from: Int, val to: Int) : PuzzleEvent()
    object Hint : PuzzleEvent()
    object Undo : PuzzleEvent()
    object Redo : PuzzleEvent()
    object Reset : PuzzleEvent()
    object Shuffle : PuzzleEvent()
    object Finish : PuzzleEvent()
}
