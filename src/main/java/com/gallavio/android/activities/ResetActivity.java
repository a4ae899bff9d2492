/*
 * Has no content of its own, only a confirmation dialog. OK runs
 * UserDataDeleteController.resetUserData on an io thread; on success the splash screen starts in a
 * fresh task. Cancel, back or a failed reset close the screen, and a failure also shows a toast.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.messages.MessageResolver;

import com.gallavio.android.controller.UserDataDeleteController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Resets the app's data on the device, once the user confirms: the synced contacts and other
 * device data, the pending transfers and the sync settings. The app then starts over.
 */
public class ResetActivity extends ScreenBasicFragmentActivity {

    private static final String TAG = "ResetActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        // Every way out of the dialog finishes the activity, so the blank screen never stays: OK
        // through restart or the error handler, Cancel and back through finish.
        new AlertDialog.Builder(this)
                .setTitle(strings.lookup("reset_title"))
                .setMessage(strings.lookup("reset_message"))
                .setPositiveButton(strings.lookup("dialog_ok"), (dialog, which) -> reset())
                .setNegativeButton(strings.lookup("dialog_cancel"), (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void reset() {
        UserDataDeleteController deleter = new UserDataDeleteController(Controller.getInstance(), getApplicationContext());
        // fromAction wraps the blocking reset as a Completable. subscribeOn keeps it off the main
        // thread, and observeOn brings restart and the toast back to it.
        getLifecycleSubscriptions().add(Completable.fromAction(deleter::resetUserData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::restart, error -> {
                    AppLogger.error(TAG, () -> "Cannot reset the user data", error);
                    Toast.makeText(this, Controller.getInstance().getCoreServices().lookup("reset_error"),
                            Toast.LENGTH_LONG).show();
                    finish();
                }));
    }

    private void restart() {
        Intent start = new Intent(this, AndroidSplashScreen.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so after the reset no old
        // screen stays on the back stack.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(start);
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RESET_SCREEN_ID;
    }
}
