/*
 * Wraps a Puzzle built for a OneMore request in the same NewPuzzle result type.
 */
package app.puzzle

import io.reactivex.functions.Function

object OneMorePuzzleMapper : Function<Puzzle, PuzzleViewModel.Result> {
    override fun apply(puzzle: Puzzle): PuzzleViewModel.Result {
        return PuzzleViewModel.Result.NewPuzzle(puzzle)
    }
}
