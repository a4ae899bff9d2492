/*
 * Wraps a freshly built Puzzle in a NewPuzzle result when the screen first initializes.
 */
package app.puzzle

import io.reactivex.functions.Function

object NewPuzzleMapper : Function<Puzzle, PuzzleViewModel.Result> {
    override fun apply(puzzle: Puzzle): PuzzleViewModel.Result {
        return PuzzleViewModel.Result.NewPuzzle(puzzle)
    }
}
