/*
 * Drives PuzzleViewModel by pushing PuzzleEvent values into a PublishSubject and reading the
 * resulting state and Effect stream. open() builds the model with an ImageProvider and a
 * dynamic-proxy Monitor whose logEvent calls are recorded in logged, subscribes a TestObserver to
 * the effects, and then binds the event stream. The provider fails with providerError whenever
 * that field is set, and otherwise yields the PieceSource. The tests cover loading and solving,
 * help, sharing, closing, starting a new puzzle, and recovering from a failed load. The test's own
 * comments say which PuzzleEvent performs which action.
 */
package app.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Monitor;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The puzzle screen: a picture cut into shuffled pieces, swaps until solved, help, one more, share and close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleViewModelTest {

    /**
     * Analytics events, in the order the model logs them.
     */
    private final List<Event> logged = new ArrayList<>();
    private final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    /**
     * When this is null the provider succeeds; setting it before a Shuffle makes that load fail.
     */
    private Throwable providerError;

    private final PieceSource source = new PieceSource() {
        @Override
        public Bitmap getBitmap() {
            // wider than the crop ratio allows: 40x20 is cut to 30x20 from its middle
            return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Intent intent() {
            // The same Intent instance is returned every time, so the share effect can be checked
            // with assertSame.
            return shareIntent;
        }
    };

    private final PublishSubject<PuzzleEvent> events = PublishSubject.create();
    private PuzzleViewModel vm;
    private TestObserver<PuzzleViewModel.Effect> effects;

    private void open() {
        // Records only logEvent calls; every other Monitor method returns null.
        Monitor monitor = (Monitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Monitor.class},
                (p, m, args) -> {
                    if (m.getName().equals("logEvent")) {
                        logged.add((Event) args[0]);
                    }
                    return null;
                });
        // providerError is read each time the provider is called, so clearing it lets a later
        // Shuffle load.
        ImageProvider provider = () -> providerError != null ? Single.error(providerError) : Single.just(source);
        vm = new PuzzleViewModel(provider, 2, 2, 1.5, monitor);
        // Effects are subscribed before bindIntents, so an effect caused by the first event is
        // recorded.
        effects = vm.getEvents().test();
        vm.bindIntents(events, null);
    }

    private Puzzle puzzle() {
        // Null until a picture has loaded.
        return vm.getState().getPuzzle();
    }

    @Test
    public void shuffledPiecesSwappedBackSolveThePuzzleOnce() {
        open();
        events.onNext(PuzzleEvent.Shuffle.INSTANCE);

        Puzzle puzzle = puzzle();
        assertTrue(vm.getState().getHelpEnabled());
        assertEquals(4, puzzle.getPieceCount());
        assertEquals(1.5, puzzle.getLayout().getAspectRatio(), 1e-9);
        assertTrue(puzzle.getLayout().getLandscape());
        List<Integer> originals = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            PuzzlePiece piece = puzzle.getPiece(i);
            assertEquals(i, piece.getCurrentPosition());
            // Each piece is 15 by 10, half of the 30 by 20 crop in each direction.
            assertEquals(15, piece.getBitmap().getWidth());
            assertEquals(10, piece.getBitmap().getHeight());
            originals.add(piece.getOriginalPosition());
        }
        // The sorted originals must be 0 to 3, so the shuffle is a permutation with each position
        // used once.
        Collections.sort(originals);
        assertEquals(Arrays.asList(0, 1, 2, 3), originals);
        assertEquals(Collections.singletonList(PuzzleViewModel.Effect.Idle.INSTANCE), effects.values());
        assertEquals(Collections.singletonList(Event.PUZZLE_OPENED), logged);

        // A shuffle that happens to come out solved is broken with one swap, so that the loop
        // below has to finish the puzzle.
        if (puzzle().isSolved()) {
            events.onNext(new PuzzleEvent.Swap(0, 1));
        }
        // For each target position, the loop finds the piece that belongs there at or after it and
        // swaps it in; four pieces need at most three swaps. Help must stay on until the last
        // swap.
        for (int target = 0; target < 4; target++) {
            int at = target;
            while (puzzle().getPiece(at).getOriginalPosition() != target) {
                at++;
            }
            if (at != target) {
                assertTrue(vm.getState().getHelpEnabled());
                events.onNext(new PuzzleEvent.Swap(target, at));
            }
        }
        assertTrue(puzzle().isSolved());
        // Solving turns help off and logs PUZZLE_COMPLETED exactly once.
        assertFalse(vm.getState().getHelpEnabled());
        assertEquals(Arrays.asList(Event.PUZZLE_OPENED, Event.PUZZLE_COMPLETED), logged);
    }

    @Test
    public void helpMarksAMisplacedPieceAndOtherEventsGiveTheirEffects() {
        open();
        // share before any puzzle is loaded does nothing
        events.onNext(PuzzleEvent.Reset.INSTANCE);
        effects.assertNoValues();

        events.onNext(PuzzleEvent.Shuffle.INSTANCE);
        if (puzzle().isSolved()) {
            events.onNext(new PuzzleEvent.Swap(0, 1));
        }
        events.onNext(PuzzleEvent.Undo.INSTANCE);   // help
        // Asking for help turns further help off.
        assertFalse(vm.getState().getHelpEnabled());
        PuzzlePiece firstMisplaced = null;
        for (PuzzlePiece piece : puzzle().getPieces()) {
            if (firstMisplaced == null && !piece.isInPlace()) {
                firstMisplaced = piece;
            }
            // pieces already in place never get the hint
            assertFalse(piece.isInPlace() && piece.getPendingHelpAnimation());
        }
        // A misplaced piece must exist here, because the puzzle was made unsolved above.
        assertTrue(firstMisplaced.getPendingHelpAnimation());

        events.onNext(PuzzleEvent.Reset.INSTANCE);  // share
        events.onNext(PuzzleEvent.Redo.INSTANCE);   // close asks first
        events.onNext(PuzzleEvent.Finish.INSTANCE); // close for good
        List<PuzzleViewModel.Effect> expected = Arrays.asList(PuzzleViewModel.Effect.Idle.INSTANCE,
                new PuzzleViewModel.Effect.SendShareIntent(shareIntent),
                PuzzleViewModel.Effect.ShowCloseWarning.INSTANCE, PuzzleViewModel.Effect.Exit.INSTANCE);
        // Share, close warning and exit follow the load's Idle effect, in the order the events
        // were sent.
        assertEquals(expected, effects.values());
        assertSame(shareIntent, ((PuzzleViewModel.Effect.SendShareIntent) effects.values().get(1)).getIntent());
        assertEquals(Arrays.asList(Event.PUZZLE_OPENED, Event.PUZZLE_SHARED, Event.PUZZLE_EXIT), logged);

        // one more: a fresh puzzle with help back on
        Puzzle before = puzzle();
        events.onNext(PuzzleEvent.Hint.INSTANCE);
        assertTrue(vm.getState().getHelpEnabled());
        // A new Puzzle instance replaces the old one.
        assertFalse(before == puzzle());
        assertEquals(Event.PUZZLE_ONE_MORE, logged.get(logged.size() - 1));
    }

    @Test
    public void unreadablePictureIsAnErrorEffectAndTheScreenStillLoadsLater() {
        providerError = new IOException("picture gone");
        open();
        events.onNext(PuzzleEvent.Shuffle.INSTANCE);

        // The failed load yields exactly one GenericError carrying the provider's throwable, loads
        // no puzzle and logs nothing, not even PUZZLE_OPENED.
        assertEquals(1, effects.values().size());
        PuzzleViewModel.Effect.GenericError error = (PuzzleViewModel.Effect.GenericError) effects.values().get(0);
        assertSame(providerError, error.getThrowable());
        assertNull(puzzle());
        assertTrue(logged.isEmpty());

        providerError = null;
        // The event stream still works after the error, and the second effect is the Idle of the
        // successful load.
        events.onNext(PuzzleEvent.Shuffle.INSTANCE);
        assertEquals(4, puzzle().getPieceCount());
        assertEquals(PuzzleViewModel.Effect.Idle.INSTANCE, effects.values().get(1));
    }
}
