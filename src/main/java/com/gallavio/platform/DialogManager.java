package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.functional.ValueConsumer;

import io.reactivex.Single;

/**
 * Shows dialogs or progress dialogs on the screen.
 */
public interface DialogManager {

    /**
     * Null-screen or null-context overloads return null instead of a handle.
     */
    ProgressHandle createProgressDialog(ScreenContext screen, String title, String message);
    ProgressHandle createProgressDialog(Activity activity, String title, String message);
    ProgressHandle createProgressDialog(ScreenContext screen, ProgressDialogParams params);
    ProgressHandle createProgressDialog(Context context, ProgressDialogParams params);
    /**
     * Returns a cached single that is already subscribed, so the dialog shows even if nobody
     * subscribes.
     */
    Single<Dialog> createDialogObservable(
            Context context, String title, String message,
            String positiveButton, Runnable positiveAction,
            String negativeButton, Runnable negativeAction);
    void showInputDialog(Activity activity, String title, String initialText, boolean isPassword,
                         String positiveButton, TextInputCallback positiveCallback,
                         String negativeButton, TextInputCallback negativeCallback);

    void showInputDialogWithFilters(Activity activity, String title, String initialText,
                                           boolean isPassword, String positiveButton, TextInputCallback positiveCallback,
                                           String negativeButton, TextInputCallback negativeCallback, InputFilter[] inputFilters);

    void showAlertDialog(ScreenContext screen, AlertDialogParams params);

    void showMessage(ScreenContext screen, String message);

    void showTitledMessage(
            ScreenContext screen, String title, String message,
            String positiveButton);

    void showTitledMessageWithAction(ScreenContext screen, String title, String message,
                                     String positiveButton, Runnable positiveAction);

    void showTwoButtonDialog(ScreenContext screen, String title, String message,
                             String positiveButton, Runnable positiveAction,
                             String negativeButton, Runnable negativeAction);

    void showThreeButtonDialog(ScreenContext screen, String title, String message,
                               String positiveButton, Runnable positiveAction,
                               String negativeButton, Runnable negativeAction,
                               String neutralButton, Runnable neutralAction,
                               Runnable cancelAction);

    void showInputDialog(ScreenContext screen, String title, String initialText, boolean isPassword,
                         String positiveButton, TextInputCallback positiveCallback,
                         String negativeButton, TextInputCallback negativeCallback);

    /*
     * The same dialogs under the other names their callers use.
     */

    default void showDialog(ScreenContext screen, String title, String message,
                            String positiveButton, Runnable positiveAction,
                            String negativeButton, Runnable negativeAction) {
        showTwoButtonDialog(screen, title, message, positiveButton, positiveAction, negativeButton, negativeAction);
    }

    default void showDialog(Activity activity, String title, String message,
                            String positiveButton, Runnable positiveAction,
                            String negativeButton, Runnable negativeAction) {
        createDialogObservable(activity, title, message, positiveButton, positiveAction, negativeButton, negativeAction);
    }

    default void showDialog(ScreenContext screen, String title, String message, String positiveButton) {
        showTitledMessage(screen, title, message, positiveButton);
    }

    default void showConfirmDialog(ScreenContext screen, String title, String message,
                                   String positiveButton, Runnable positiveAction,
                                   String negativeButton, Runnable negativeAction) {
        showTwoButtonDialog(screen, title, message, positiveButton, positiveAction, negativeButton, negativeAction);
    }

    default void showConfirmationDialog(ScreenContext screen, String title, String message,
                                        String positiveButton, Runnable positiveAction,
                                        String negativeButton, Runnable negativeAction) {
        showTwoButtonDialog(screen, title, message, positiveButton, positiveAction, negativeButton, negativeAction);
    }

    default void showMessageDialog(ScreenContext screen, String title, String message,
                                   String positiveButton, Runnable positiveAction) {
        showTitledMessageWithAction(screen, title, message, positiveButton, positiveAction);
    }

    default void showErrorDialog(ScreenContext screen, String message) {
        showMessage(screen, message);
    }

    default void showMessage(ScreenContext screen, String title, String message, String positiveButton) {
        showTitledMessage(screen, title, message, positiveButton);
    }

    default void showSingleChoiceDialog(ScreenContext screen, String title, CharSequence[] items, int checkedItem,
                                        String positiveButton, ValueConsumer<Integer> positiveAction) {
        showRadioDialog(screen, title, items, checkedItem, positiveButton, positiveAction);
    }

    /**
     * Receives the current text of the input field when a button is pressed.
     */
    interface TextInputCallback {
        void accept(String text);
    }

    void showInputDialogWithFilters(ScreenContext screen, String title, String initialText, boolean isPassword,
                                    String positiveButton, TextInputCallback positiveCallback,
                                    String negativeButton, TextInputCallback negativeCallback, InputFilter[] inputFilters);

    /**
     * Show a dialog that lets you select a single option, that is, display a list of
     * options and let the user select one option. The user has to confirm its choice
     * with the positive button.
     * @param activity where the dialog is shown
     * @param title of the dialog
     * @param items The list of options to show to the user
     * @param checkedItem The currently selected option
     * @param positiveButton The label of the positive button
     * @param positiveAction The positive action
     */
    void showRadioDialog(
            ScreenContext activity, String title,
            CharSequence[] items, int checkedItem, String positiveButton, ValueConsumer<Integer> positiveAction);

    /**
     * Show a dialog that lets you select a single option, that is, display a list of
     * options and let the user select one option. The selection is confirmed with the
     * click on the option.
     * @param activity where the dialog is shown
     * @param title of the dialog
     * @param items The list of options to show to the user
     */
    void showSingleChoiceDialog(
            ScreenContext activity, String title,
            CharSequence[] items, ValueConsumer<Integer> choiceAction);

    /**
     * Mutable holder for alert dialog options. Null labels or actions simply leave out those
     * buttons or callbacks.
     */
    class AlertDialogParams {
        public Integer layoutResId;
        /**
         * Runs on the view inflated from layoutResId before it is attached. Its exceptions are
         * logged and ignored.
         */
        public ViewInitializer viewInitializer;
        public String title;
        public String message;
        public String positiveButton;
        public Runnable positiveAction;
        public String negativeButton;
        public Runnable negativeAction;
        public String neutralButton;
        public Runnable neutralAction;
        public Runnable cancelAction;
        /**
         * True by default; the cancel listener runs cancelAction on back or outside taps.
         */
        public boolean cancelable = true;
    }

    interface ViewInitializer {
        void initialize(View view);
    }

    /**
     * Progress dialog options. By default it is an indeterminate spinner, shown at once, that the
     * user cannot cancel.
     */
    class ProgressDialogParams {
        public String title;
        public String message;
        public boolean indeterminate = true;
        public int max;
        /**
         * Values of 0 or less show the dialog at once. A positive value delays showing, and a
         * dismiss before then prevents it.
         */
        public long delayMillis;
        public boolean cancelable = false;
        public Runnable cancelAction;
    }

    /**
     * Handle to a progress dialog. Its methods must be tolerant of the dialog being gone.
     */
    interface ProgressHandle {
        void setProgress(int progress);
        void dismiss();
    }
}
