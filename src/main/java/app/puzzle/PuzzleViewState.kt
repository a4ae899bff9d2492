/*
 * Screen state holding the loaded puzzle, null until one is ready, and whether help is enabled.
 */
package app.puzzle

data class PuzzleViewState(val puzzle: Puzzle? = null, val helpEnabled: Boolean = false) {

    companion object {
        fun createInitial(): PuzzleViewState {
            return PuzzleViewState()
        }
    }

    fun isEmpty() = puzzle == null

}
