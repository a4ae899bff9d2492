/*
 * Checks Puzzle's solved state across piece swaps, and checks PuzzleLayout's piece size for a
 * given board. The puzzle helper puts piece i at position i with the original position given for
 * it. It backs the puzzle with a PieceSource proxy whose every call returns null, and uses a 2 by
 * 2 layout at ratio 1.0.
 */
package app.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The puzzle game: swapping pieces until each is back in place solves it, and pieces are sized to the board. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleTest {

    /**
     * Each piece gets a 4 by 4 bitmap plus its original and current positions.
     */
    private static PuzzlePiece piece(int original, int current) {
        return new PuzzlePiece(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), original, current, true, false);
    }

    private static Puzzle puzzle(int... originals) {
        List<PuzzlePiece> pieces = new ArrayList<>();
        for (int i = 0; i < originals.length; i++) {
            pieces.add(piece(originals[i], i));
        }
        // A dynamic proxy stands in for PieceSource, and every method on it returns null.
        PieceSource source = (PieceSource) Proxy.newProxyInstance(PuzzleTest.class.getClassLoader(),
                new Class<?>[] {PieceSource.class}, (p, m, a) -> null);
        return new Puzzle(pieces, new PuzzleLayout(2, 2, 1.0, false), source);
    }

    @Test
    public void swappingPiecesBackIntoPlaceSolvesThePuzzle() {
        // With originals 2, 0, 3, 1 at positions 0 to 3, no piece starts in place.
        Puzzle puzzle = puzzle(2, 0, 3, 1);
        assertFalse(puzzle.isSolved());

        puzzle.swapPieces(0, 1);   // 0 2 3 1
        assertEquals(0, puzzle.getPiece(0).getOriginalPosition());
        assertEquals(0, puzzle.getPiece(0).getCurrentPosition());
        assertTrue(puzzle.getPiece(0).isInPlace());
        assertFalse(puzzle.isSolved());

        puzzle.swapPieces(1, 3);   // 0 1 3 2
        puzzle.swapPieces(3, 2);   // 0 1 2 3
        assertEquals(1, puzzle.getPiece(1).getCurrentPosition());
        assertTrue(puzzle.isSolved());
    }

    @Test
    public void piecesAreSizedByColumnsOnTallBoardsAndByRowsOnWideOnes() {
        FrameLayout tall = new FrameLayout(RuntimeEnvironment.getApplication());
        tall.layout(0, 0, 1080, 1920);
        // On a 1080 by 1920 board, the width is 1080 / 4 = 270 and the height is 270 × 1.5 = 405.
        ViewGroup.LayoutParams portrait = new PuzzleLayout(3, 4, 1.5, false).layoutParamsFor(tall);
        assertEquals(270, portrait.width);
        assertEquals(405, portrait.height);

        FrameLayout wide = new FrameLayout(RuntimeEnvironment.getApplication());
        wide.layout(0, 0, 2000, 1000);
        // On a 2000 by 1000 board, the height is 1000 / 3 = 333, and the width is 333 × 1.5 =
        // 499.5, truncated to 499.
        ViewGroup.LayoutParams landscape = new PuzzleLayout(3, 4, 1.5, true).layoutParamsFor(wide);
        assertEquals(499, landscape.width);
        assertEquals(333, landscape.height);
    }
}
