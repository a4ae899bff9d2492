package com.gallavio.android.controller.picoftheday;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.controller.pictureoftheday.PicOfTheDayManager;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.EventBus;

import io.reactivex.Single;

/**
 * Manages the logic to discard the last pic of the day and to update the UI.
 */

public class PicOfTheDayDiscardController {

    private static final String TAG = "PicOfTheDayDiscardController";

    private final ScreenContext screen;
    private final ScreenNavigator snackbar;
    private final PicOfTheDayManager controller;

    public PicOfTheDayDiscardController(ScreenContext screen, PicOfTheDayManager controller, ScreenNavigator snackbar) {
        this.screen = screen;
        this.controller = controller;
        this.snackbar = snackbar;
    }

    /**
     * Discards the last pic of the day and updates the UI when it succeeds.
     */
    private Single<Boolean> askToDiscard() {
        // The UI update is posted only when the manager reports a change, so a no-op discard
        // leaves the UI untouched.
        return controller.markStale()
                .doOnSuccess(discarded -> {
                    if (discarded) {
                        postUpdateMessage();
                    }
                });
    }

    /**
     * Mirrors askToDiscard for the undo path; a true result means the stale mark was cleared and
     * the UI must refresh.
     */
    private Single<Boolean> askToUndo() {
        return controller.resetStale()
                .doOnSuccess(discarded -> {
                    if (discarded) {
                        postUpdateMessage();
                    }
                });
    }

    private void postUpdateMessage() {
        EventBus.getInstance().post(new PicOfTheDayUpdateUIMessage());
    }

    /**
     * Shows a snackbar confirming the discard of the item
     */
    private void showDiscardSnackbar() {
        // The snackbar is shown from the main thread because the discard result may arrive on
        // another thread.
        runOnMainThread(() -> {
            try {
                ScreenNavigator uiState = Controller.getInstance().getUiState();
                String snackbarMsg = Controller.getInstance().getCoreServices().lookup("pic_of_the_day_discarded");
                String actionTitle = Controller.getInstance().getCoreServices().lookup("pic_of_the_day_undo_action");

                Runnable action = () -> askToUndo().subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
                uiState.showSnackbar(screen, snackbarMsg, actionTitle, action, null);
            } catch (Exception e) {
                AppLogger.error(TAG, () -> "Error handling the snackbar for discarding the pic of the day", e);
            }
        });
    }

    /**
     * Asks to discard the pic of the day, then shows a snackbar asking to undo it
     */
    public void discard() {
        // The undo snackbar is offered only after a discard that actually changed state.
        askToDiscard().doOnSuccess(discarded -> {
                    if (discarded) {
                        showDiscardSnackbar();
                    }
                })
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
    }

    /**
     * Asks to confirm discarding the pic of the day, then runs the given action
     */
    public void discardThen(Runnable afterDiscard) {
        String message = Controller.getInstance().getCoreServices().lookup("pic_of_the_day_discard_question");
        // Nothing is discarded until the user confirms; afterDiscard runs only if the discard
        // reports success.
        Runnable action = () -> askToDiscard().doOnSuccess(discarded -> {
            if (discarded) {
                afterDiscard.run();
            }
        }).subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
        snackbar.showConfirmation(screen, message, action, null, 0L);
    }

    private void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
