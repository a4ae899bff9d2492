/*
 * Runs the puzzle screen as an MVI loop. createActions turns each PuzzleEvent into Actions,
 * performLoad turns each Action into a stream of Results, reduce folds those Results into an
 * immutable PuzzleViewState, and mapEvent picks the Results that also become one-off Effects.
 * Building a puzzle fetches a source from the image provider, center-crops its bitmap to
 * cropRatio, cuts it into rows × columns tiles and shuffles them. Analytics travel through the
 * stream as Analytics results and are logged inside reduce, as is puzzle completion.
 */
package app.puzzle

import android.content.Intent
import android.graphics.Bitmap
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.util.PieceSize
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.Single

/**
 * rows and columns set the grid and must be non-zero, since createPuzzle divides the cropped
 * bitmap's sides by them and integer division by zero throws; cropRatio is the largest allowed
 * ratio of the longer side to the shorter.
 */
class PuzzleViewModel(
    private val bitmapProvider: ImageProvider,
    private val rows: Int,
    private val columns: Int,
    private val cropRatio: Double,
    private val analytics: Monitor
) :
    MviViewModel<
            PuzzleEvent,
            PuzzleViewState,
            PuzzleViewModel.Action,
            PuzzleViewModel.Result,
            PuzzleViewModel.Effect>() {

    sealed class Action {
        object Initialize : Action()
        object Help : Action()
        data class Share(val bitmapSource: PieceSource) : Action()
        object OneMore : Action()
        data class Swap(val from: Int, val to: Int) : Action()
        object Close : Action()
        object ForceClose : Action()
    }

    sealed class Result {
        object Initialized : Result()
        data class NewPuzzle(val puzzle: Puzzle) : Result()
        object Loading : Result()
        object Help : Result()
        data class Swap(val from: Int, val to: Int) : Result()
        object ShowCloseWarning : Result()
        object Closed : Result()
        data class Share(val intent: Intent) : Result()
        data class Analytics(val event: Event) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    sealed class Effect {
        object Idle : Effect()
        object Exit : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
        data class SendShareIntent(val intent: Intent) : Effect()
        object ShowCloseWarning : Effect()
    }

    override fun initialState(): PuzzleViewState {
        return PuzzleViewState.createInitial()
    }

    override fun createActions(
        intent: PuzzleEvent,
        currentViewState: PuzzleViewState
    ): Observable<Action> {
        // Reset yields a Share of the loaded puzzle's source, or no action while no puzzle is
        // loaded; Hint, Undo and Redo map to OneMore, Help and Close, in that order.
        return when (intent) {
            is PuzzleEvent.Shuffle ->
                Observable.just(Action.Initialize)

            is PuzzleEvent.Swap ->
                Observable.just(Action.Swap(intent.from, intent.to))

            is PuzzleEvent.Reset -> currentViewState.puzzle
                ?.let { puzzle ->
                    Observable.just(Action.Share(puzzle.source))
                }
                ?: Observable.empty()

            is PuzzleEvent.Hint ->
                Observable.just(Action.OneMore)

            is PuzzleEvent.Undo ->
                Observable.just(Action.Help)

            is PuzzleEvent.Redo ->
                Observable.just(Action.Close)

            is PuzzleEvent.Finish ->
                Observable.just(Action.ForceClose)
        }
    }

    /**
     * concatWith subscribes to each part only after the previous one completes, so results arrive
     * in the written order; the explicit Result type argument and the cast widen the first
     * Observable so concatWith accepts the Analytics result.
     */
    override fun performLoad(action: Action): Observable<Result> {
        // Initialize emits NewPuzzle before Initialized and the analytics result, while OneMore
        // first emits Loading, clearing the puzzle and disabling help until the new one arrives; a
        // failed createPuzzle ends either stream before its analytics result.
        return when (action) {

            is Action.Initialize ->
                createPuzzle()
                    .map(NewPuzzleMapper)
                    .toObservable()
                    .concatWith(Observable.just(Result.Initialized))
                    .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_OPENED)))

            is Action.Swap ->
                Observable.just(Result.Swap(action.from, action.to))

            is Action.Share ->
                Observable.just<Result>(Result.Share(action.bitmapSource.intent()))
                    .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_SHARED)))

            is Action.OneMore ->
                createPuzzle()
                    .map(OneMorePuzzleMapper)
                    .toObservable()
                    .startWith(Result.Loading)
                    .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_ONE_MORE)))

            is Action.Help ->
                Observable.just(Result.Help)

            is Action.Close ->
                Observable.just(Result.ShowCloseWarning)

            is Action.ForceClose ->
                Observable.just(Result.Closed as Result)
                    .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_EXIT)))
        }
    }

    /**
     * Only Initialized, Share, ShowCloseWarning, Closed and GenericError produce an Effect; every
     * other result returns null and acts only through reduce.
     */
    override fun mapEvent(result: Result): Effect? {
        return when (result) {
            is Result.Initialized -> Effect.Idle
            is Result.Share -> Effect.SendShareIntent(result.intent)
            is Result.ShowCloseWarning -> Effect.ShowCloseWarning
            is Result.Closed -> Effect.Exit
            is Result.GenericError -> Effect.GenericError(result.throwable)
            else -> null
        }
    }

    /**
     * Errors become GenericError, which mapEvent forwards as an Effect while reduce leaves the
     * state as it is.
     */
    override fun mapError(throwable: Throwable): Result {
        return Result.GenericError(throwable)
    }

    override fun reduce(
        result: Result,
        currentViewState: PuzzleViewState
    ): PuzzleViewState {
        // helpEnabled turns on with each new puzzle and off while loading, after a help request
        // and once a swap solves the puzzle.
        return when (result) {
            is Result.NewPuzzle -> currentViewState.copy(
                puzzle = result.puzzle,
                helpEnabled = true
            )

            is Result.Loading -> currentViewState.copy(
                puzzle = null,
                helpEnabled = false
            )

            is Result.Swap -> {
                // The swap runs on the result of copy(); with no puzzle loaded, swappedPuzzle is
                // null and the new state also has no puzzle.
                val swappedPuzzle = currentViewState.puzzle?.copy()?.also {
                    it.swapPieces(result.from, result.to)
                }
                // Completion is logged from the reducer, once for each swap that leaves the puzzle
                // solved.
                if (swappedPuzzle?.isSolved == true) {
                    trackEvent(Event.PUZZLE_COMPLETED)
                    currentViewState.copy(
                        puzzle = swappedPuzzle,
                        helpEnabled = false
                    )
                } else {
                    // Help availability is left as it was until the puzzle is solved
                    currentViewState.copy(puzzle = swappedPuzzle)
                }
            }

            is Result.Help -> {
                // Marks the first piece in list order that is not in place, and also the piece
                // getPiece returns for its originalPosition in the current state's puzzle; when
                // every piece is in place nothing is marked, yet help is still disabled.
                val puzzleWithHelp = currentViewState.puzzle?.copy()?.also {
                    val pieceInvalid = it.pieces.find { piece -> !piece.isInPlace }
                    pieceInvalid?.pendingHelpAnimation = true
                    pieceInvalid?.let { currentViewState.puzzle?.getPiece(pieceInvalid.originalPosition)?.pendingHelpAnimation = true }
                }
                currentViewState.copy(
                    puzzle = puzzleWithHelp,
                    helpEnabled = false
                )
            }

            is Result.Analytics -> {
                // Logging is the only effect here; the state is returned unchanged.
                trackEvent(result.event)
                currentViewState
            }

            else -> currentViewState
        }
    }

    // Aux

    /**
     * Generate a puzzle based on current provider and model
     */
    private fun createPuzzle(): Single<Puzzle> {

        // Center-crops only when the ratio exceeds cropRatio, otherwise returns the same bitmap;
        // for example a 1000×400 bitmap with cropRatio 1.5 has ratio 2.5, so newWidth is 600 and
        // the crop starts at x = 200, giving 600×400; a 400×1000 bitmap is cut to 400×600 starting
        // at y = 200.
        fun cropToRatio(bitmap: Bitmap): Bitmap {
            var crop = bitmap
            if (bitmap.getAspectRatio() > cropRatio) {
                if (bitmap.isLandscape()) {
                    val newWidth = (bitmap.height * cropRatio).toInt()
                    crop = Bitmap.createBitmap(
                        bitmap,
                        (bitmap.width - newWidth) / 2,
                        0,
                        newWidth,
                        bitmap.height
                    )
                } else {
                    val newHeight = (bitmap.width * cropRatio).toInt()
                    crop = Bitmap.createBitmap(
                        bitmap,
                        0,
                        (bitmap.height - newHeight) / 2,
                        bitmap.width,
                        newHeight
                    )
                }
            }
            return crop
        }

        // Integer division drops leftover pixels at the right and bottom edges: a 600×400 bitmap
        // with 4 columns and 3 rows gives 150×133 tiles, leaving one row of pixels unused.
        fun computePieceSize(bitmap: Bitmap): PieceSize {
            val width = bitmap.width / columns
            val height = bitmap.height / rows
            return PieceSize(width, height)
        }

        return bitmapProvider.get()
            .flatMap { source ->
                Single.just(source.getBitmap())
                    .map(::cropToRatio)
                    .map { bitmap ->
                        val pieceSize = computePieceSize(bitmap)
                        val pieces = arrayListOf<PuzzlePiece>()
                        // Tiles are cut in row-major order, so y * columns + x equals pieces.size
                        // when each tile is added, and that index is passed as both index
                        // arguments.
                        for (y in 0 until rows) {
                            for (x in 0 until columns) {
                                val piece = Bitmap.createBitmap(
                                    bitmap,
                                    x * pieceSize.width,
                                    y * pieceSize.height,
                                    pieceSize.width,
                                    pieceSize.height
                                )
                                pieces.add(PuzzlePiece(piece, pieces.size, pieces.size))
                            }
                        }
                        // After shuffling, currentPosition is set to each piece's new list index,
                        // while the indices passed at creation keep the grid slot each tile was
                        // cut from.
                        pieces.shuffle()
                        pieces.forEachIndexed { index, piece -> piece.currentPosition = index }
                        // aspectRatio and landscape are read from the cropped bitmap, so they
                        // describe the crop rather than the source image.
                        val layout = PuzzleLayout(
                            rowsCount = rows,
                            columnsCount = columns,
                            aspectRatio = bitmap.getAspectRatio(),
                            landscape = bitmap.isLandscape()
                        )
                        Puzzle(pieces, layout, source)
                    }
            }
    }

    private fun trackEvent(event: Event) {
        analytics.logEvent(event)
    }

}
