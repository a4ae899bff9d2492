/*
 * Builds and shows Android alert, input, choice and progress dialogs from plain arguments. Most
 * message methods fill an AlertDialogParams and funnel into showAlertDialog. That method themes
 * the context, renders the message as HTML and hands the builder to showOnActivity, which creates
 * and shows the dialog on the UI thread. createDialogObservable instead shows the dialog through a
 * cached Single scheduled on the main thread. Progress dialogs come back wrapped in a
 * ProgressHandle that also cancels any pending delayed show. Exceptions from showing a dialog
 * whose activity is gone are caught and logged instead of propagated.
 */
package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.functional.OptionalValue;
import com.gallavio.functional.ValueConsumer;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class AndroidDialogManager implements DialogManager {

    /**
     * Returns the created dialog even when show() failed, so the Single built on it always emits a
     * Dialog. Link handling is set after show() because the standard message view is looked up
     * only once the dialog has been shown.
     */
    private Dialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
            try {
                // Enables taps on links in the HTML message; a dialog with a custom view and no
                // message skips this.
                if (dialog.findViewById(android.R.id.message) != null) {
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } catch (Exception e) {
                AppLogger.error("AndroidDialogManager",() ->  "Cannot set the click callback of a link (if any) inside the dialog", e);
            }
        } catch (Exception e) {
            AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
        }

        return dialog;
    }

    @Override
    public void showMessage(ScreenContext screen, String message) {
        // The single button is labelled with the text that core services look up for "dialog_ok",
        // and the title is empty.
        showTitledMessage(screen, "", message, Controller.getInstance().getCoreServices().lookup("dialog_ok"));
    }

    /**
     * The Activity variant goes through createDialogObservable and ignores the returned Single,
     * since that method already subscribes.
     */
    public void showMessage(Activity activity, String message) {
        createDialogObservable(activity, "", message, Controller.getInstance().getCoreServices().lookup("dialog_ok"),
                null, null, null);
    }

    @Override
    public void showTitledMessage(ScreenContext screen, String title, String message, String positiveButton) {
        // Null labels and actions for the negative and neutral buttons leave those buttons out,
        // because AlertDialog hides buttons whose text is empty.
        showThreeButtonDialog(screen, title, message, positiveButton, null, null, null, null, null, null);
    }

    @Override
    public void showTitledMessageWithAction(ScreenContext screen,
                                            String title, String message, String positiveButton, Runnable positiveAction) {
        showThreeButtonDialog(screen, title, message, positiveButton, positiveAction, null, null, null, null, null);
    }

    @Override
    public void showTwoButtonDialog(ScreenContext screen,
                                    String title, String message,
                                    String positiveButton, Runnable positiveAction,
                                    String negativeButton, Runnable negativeAction) {
        showThreeButtonDialog(screen, title, message, positiveButton, positiveAction,
                negativeButton, negativeAction, null, null, null);
    }

    /**
     * Mirrors showAlertDialog but without a ScreenContext. Neutral button, cancel action and
     * custom layout keep their AlertDialogParams defaults (null), and cancelable stays true.
     */
    @Override
    public Single<Dialog> createDialogObservable(Context context,
                                                 String title,
                                                 String message,
                                                 String positiveButton, Runnable positiveAction,
                                                 String negativeButton, Runnable negativeAction
    ) {
        AlertDialogParams params = new AlertDialogParams();
        params.title = title;
        params.message = message;
        params.positiveButton = positiveButton;
        params.positiveAction = positiveAction;
        params.negativeButton = negativeButton;
        params.negativeAction = negativeAction;
        // Wrapping applies the alert theme before the builder reads it; the custom-layout branch
        // below inflates with this themed context.
        context = wrapContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(params.title);
        // Html.FROM_HTML_MODE_COMPACT exists only from API 24 (N); older devices use the
        // one-argument form. The message is always parsed as HTML, so markup such as "<b>" renders
        // bold and a literal "<" must be escaped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(params.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(params.message));
        }
        if (params.layoutResId != null) {
            View layout = LayoutInflater.from(context).inflate(params.layoutResId, null);
            if (layout != null && params.viewInitializer != null) {
                try {
                    params.viewInitializer.initialize(layout);
                } catch (Exception e) {
                    AppLogger.error("AndroidDialogManager",() ->  "Error initializing the custom view of the dialog", e);
                }
            }
            builder.setView(layout);
        }
        builder.setPositiveButton(params.positiveButton, toClickListener(params.positiveAction));
        builder.setNegativeButton(params.negativeButton, toClickListener(params.negativeAction));
        builder.setNeutralButton(params.neutralButton, toClickListener(params.neutralAction));
        builder.setOnCancelListener(toCancelListener(params.cancelAction));
        builder.setCancelable(params.cancelable);
        // fromCallable defers building to the main-thread scheduler, and cache() makes showDialog
        // run at most once, so every subscriber receives the same Dialog.
        Single<Dialog> single = Single.<Dialog>fromCallable(() -> showDialog(builder))
                .subscribeOn(AndroidSchedulers.mainThread())
                .cache();
        // Subscribing here shows the dialog right away, whether or not the caller ever subscribes
        // to the returned Single.
        single.subscribe();
        return single;
    }

    /**
     * A null action still yields a listener; it does nothing, and the button click only dismisses
     * the dialog.
     */
    private DialogInterface.OnClickListener toClickListener(Runnable action) {
        DialogInterface.OnClickListener listener = (di, which) -> {
            if (action != null)
                action.run();
        };
        return listener;
    }

    @Override
    public void showInputDialog(ScreenContext screen, String title, String initialText, boolean isPassword,
                                String positiveButton, TextInputCallback positiveCallback,
                                String negativeButton, TextInputCallback negativeCallback) {
        // Passing null filters keeps the EditText's default input filters.
        showInputDialogWithFilters(screen, title, initialText, isPassword, positiveButton, positiveCallback,
                negativeButton, negativeCallback, null);
    }

    @Override
    public void showInputDialog(Activity activity, String title, String initialText, boolean isPassword,
                                String positiveButton, TextInputCallback positiveCallback,
                                String negativeButton, TextInputCallback negativeCallback) {
        showInputDialogWithFilters(activity, title, initialText, isPassword, positiveButton, positiveCallback,
                negativeButton, negativeCallback, null);
    }

    /**
     * Every alert, input and choice dialog in this class is built on this themed context; progress
     * dialogs use the plain context instead.
     */
    private static Context wrapContext(Context context) {
        return new ContextThemeWrapper(context, bd.com.robi.mydrive.R.style.base_alert_dialog);
    }

    @Override
    public void showInputDialogWithFilters(ScreenContext screen, String title, String initialText,
                                           boolean isPassword, String positiveButton, TextInputCallback positiveCallback,
                                           String negativeButton, TextInputCallback negativeCallback, InputFilter[] inputFilters) {
        // The ScreenContext must really be a Context and, for showOnScreen, an Activity, or the
        // casts throw ClassCastException. Unlike showAlertDialog, a null screen is not checked
        // here.
        Context context = (Context) screen;
        context = wrapContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        View view = LayoutInflater.from(context).inflate(bd.com.robi.mydrive.R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) view.findViewById(bd.com.robi.mydrive.R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        // Password mode sets both the input type and a masking transformation, so the typed text
        // shows as dots.
        if (isPassword) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (inputFilters != null)
            editText.setFilters(inputFilters);

        // Focus is requested before showing; together with the keyboard flags set in
        // showOnActivity, this opens the soft keyboard on the field.
        editText.requestFocus();

        builder.setView(view);

        builder.setPositiveButton(positiveButton, toInputClickListener(editText, positiveCallback));
        builder.setNegativeButton(negativeButton, toInputClickListener(editText, negativeCallback));
        showOnScreen(screen, builder);
    }

    @Override
    public void showInputDialogWithFilters(Activity activity, String title, String initialText,
                                           boolean isPassword, String positiveButton, TextInputCallback positiveCallback,
                                           String negativeButton, TextInputCallback negativeCallback, InputFilter[] inputFilters) {
        Context context = activity;
        context = wrapContext(context);
        // Besides the wrapped context, this variant passes a second dialog style to the builder.
        // The edit-text layout is inflated from the bare activity, not the themed context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, bd.com.robi.mydrive.R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);

        View view = LayoutInflater.from(activity).inflate(bd.com.robi.mydrive.R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) view.findViewById(bd.com.robi.mydrive.R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        editText.requestFocus();
        if (isPassword) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (inputFilters != null)
            editText.setFilters(inputFilters);

        builder.setView(view);

        builder.setPositiveButton(positiveButton, toInputClickListener(editText, positiveCallback));
        builder.setNegativeButton(negativeButton, toInputClickListener(editText, negativeCallback));
        showOnActivity(activity, builder);
    }

    @Override
    public void showThreeButtonDialog(ScreenContext screen,
                                      String title, String message,
                                      String positiveButton, Runnable positiveAction,
                                      String negativeButton, Runnable negativeAction,
                                      String neutralButton, Runnable neutralAction,
                                      Runnable cancelAction) {
        // Collects the arguments into params, leaving layoutResId and viewInitializer null and
        // cancelable true.
        AlertDialogParams params = new AlertDialogParams();
        params.title = title;
        params.message = message;
        params.positiveButton = positiveButton;
        params.positiveAction = positiveAction;
        params.negativeButton = negativeButton;
        params.negativeAction = negativeAction;
        params.neutralButton = neutralButton;
        params.neutralAction = neutralAction;
        params.cancelAction = cancelAction;
        showAlertDialog(screen, params);
    }

    @Override
    public void showAlertDialog(ScreenContext screen, AlertDialogParams params) {
        // A null screen is logged and the call returns without showing anything.
        if (screen == null) {
            AppLogger.error("AndroidDialogManager",() ->  "Failed to show alert dialog, screen is null");
            return;
        }

        Context activity = wrapContext((Context) screen);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(params.title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(params.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(params.message));
        }
        // A custom layout is inflated without a parent and shown together with the title and
        // message. An initializer exception is logged, so the dialog still appears with the view
        // as inflated.
        if (params.layoutResId != null) {
            View layout = LayoutInflater.from(activity).inflate(params.layoutResId, null);
            if (layout != null && params.viewInitializer != null) {
                try {
                    params.viewInitializer.initialize(layout);
                } catch (Exception e) {
                    AppLogger.error("AndroidDialogManager",() ->  "Error initializing the custom view of the dialog", e);
                }
            }
            builder.setView(layout);
        }
        builder.setPositiveButton(params.positiveButton, toClickListener(params.positiveAction));
        builder.setNegativeButton(params.negativeButton, toClickListener(params.negativeAction));
        builder.setNeutralButton(params.neutralButton, toClickListener(params.neutralAction));
        builder.setOnCancelListener(toCancelListener(params.cancelAction));
        // With cancelable false, back and outside taps do not cancel the dialog, so cancelAction
        // never runs.
        builder.setCancelable(params.cancelable);
        showOnScreen(screen, builder);
    }

    @Override
    public ProgressHandle createProgressDialog(ScreenContext screen, String title, String message) {
        // Other settings keep their defaults: an indeterminate spinner, no delay, not cancelable.
        ProgressDialogParams params = new ProgressDialogParams();
        params.title = title;
        params.message = message;
        return createProgressDialog(screen, params);
    }

    @Override
    public ProgressHandle createProgressDialog(Activity activity, String title, String message) {
        ProgressDialogParams params = new ProgressDialogParams();
        params.title = title;
        params.message = message;
        return createProgressDialog(activity, params);
    }

    @Override
    public ProgressHandle createProgressDialog(ScreenContext screen, ProgressDialogParams params) {
        if (screen == null) {
            AppLogger.error("AndroidDialogManager",() ->  "Failed to show progress dialog, screen is null");
            // Callers must check the returned handle for null, which is returned when there is no
            // screen or no context.
            return null;
        }
        // Progress dialogs are shown on the Activity returned by screen.getActivity2(), not on the
        // screen cast to a Context.
        return createProgressDialog(screen.getActivity2(), params);
    }

    @Override
    public ProgressHandle createProgressDialog(Context context, ProgressDialogParams params) {
        if (context == null) {
            AppLogger.error("AndroidDialogManager",() ->  "Failed to show progress dialog, context is null");
            return null;
        }

        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setTitle(params.title);
        dialog.setMessage(params.message);
        dialog.setIndeterminate(params.indeterminate);
        // Indeterminate dialogs use a spinner; otherwise a horizontal bar is shown against max.
        // For example, max 100 and setProgress(40) fill 40% of the bar.
        dialog.setProgressStyle(params.indeterminate
                ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(params.max);
        dialog.setCancelable(params.cancelable);

        // Setup listeners
        dialog.setOnCancelListener(toCancelListener(params.cancelAction));

        // Show the dialog
        try {
            // A positive delay defers show() to a single main-thread timer tick. The timer
            // subscription goes into the handle, so dismissing before the delay ends prevents the
            // dialog from ever appearing. For example, with a 500 ms delay and work done in 200
            // ms, no dialog appears.
            if (params.delayMillis > 0) {
                return wrapProgress(dialog, OptionalValue.of(
                        Observable
                                .timer(params.delayMillis, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(tick -> dialog.show(),
                                        DisposableUtils.LOG_ERROR)
                ));
            } else {
                // Without a delay, show() runs directly on the calling thread.
                dialog.show();
                return wrapProgress(dialog, OptionalValue.empty());
            }
        } catch (Exception e) {
            AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
            // A handle is returned even after a failed show, so callers can call dismiss() the
            // same way in every case.
            return wrapProgress(dialog, OptionalValue.empty());
        }
    }

    @Override
    public void showRadioDialog(ScreenContext screen, String title, CharSequence[] items, int checkedItem,
                                String positiveButton, ValueConsumer<Integer> positiveAction) {
        if (screen == null) {
            AppLogger.error("AndroidDialogManager",() ->  "Failed to show radio dialog, screen is null");
            return;
        }

        Context activity = wrapContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        // The one-element array lets the lambdas share a mutable choice that starts at
        // checkedItem. For example, with checkedItem 2, tapping row 0 and then the positive button
        // passes 0, and pressing the button with no tap passes 2.
        int[] mutableItem = new int[] { checkedItem };
        builder.setSingleChoiceItems(items, checkedItem,
                (di, which) -> mutableItem[0] = which );
        builder.setPositiveButton(positiveButton,
                (di, which) -> positiveAction.accept(mutableItem[0])
        );

        // Unlike the alert paths, this dialog is created and shown on the calling thread, not
        // through runOnUiThread.
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
        }
    }

    @Override
    public void showSingleChoiceDialog(ScreenContext screen, String title, CharSequence[] items,
                                       ValueConsumer<Integer> choiceAction) {
        if (screen == null) {
            AppLogger.error("AndroidDialogManager",() ->  "Failed to show single choice dialog, screen is null");
            return;
        }
        Context activity = wrapContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // Tapping a row reports its index straight away and closes the list; this dialog has no
        // buttons.
        builder.setItems(items, (di, which) ->
                choiceAction.accept(which));

        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
        }
    }

    private void showOnScreen(ScreenContext screen, AlertDialog.Builder builder) {
        // The ScreenContext must be an Activity, or the cast throws ClassCastException.
        showOnActivity((Activity) screen, builder);
    }

    private void showOnActivity(Activity activity, AlertDialog.Builder builder) {
        try {
            // runOnUiThread runs the block at once when already on the UI thread; otherwise it
            // posts the block, so this method can return before the dialog is visible.
            activity.runOnUiThread(() -> {
                AlertDialog dialog = builder.create();
                // Clearing these two window flags lets an EditText in the dialog take focus and
                // receive the soft keyboard, and ALWAYS_VISIBLE opens the keyboard on show. Plain
                // alerts shown through this path get the same settings.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
                }
                try {
                    // Link handling is attached after show(), for the same reason as in
                    // showDialog.
                    if (dialog.findViewById(android.R.id.message) != null) {
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("AndroidDialogManager",() ->  "Cannot set the click callback of a link (if any) inside the dialog", e);
                }
            });
        } catch (Exception e) {
            AppLogger.error("AndroidDialogManager",() ->  "Cannot display dialog! The activity is gone", e);
        }
    }

    /**
     * Fires only when the dialog is cancelled (back key or outside tap while cancelable); button
     * clicks dismiss without calling it.
     */
    private DialogInterface.OnCancelListener toCancelListener(Runnable cancelAction) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        };
    }

    /**
     * The text is read when the button is clicked, so the callback receives what the user typed.
     * The negative callback also receives that text.
     */
    private DialogInterface.OnClickListener toInputClickListener(final EditText editText, final TextInputCallback callback) {
        return (di, which) -> {
            if (callback != null) {
                callback.accept(editText.getText().toString());
            }
        };
    }

    /**
     * The handle shares the dialog with the optional timer subscription. Errors from setProgress
     * and dismiss are swallowed, so calls made after the activity is gone do not throw.
     */
    private ProgressHandle wrapProgress(
            ProgressDialog dialog,
            OptionalValue<Disposable> disposable
    ) {
        return new ProgressHandle() {
            @Override
            public void setProgress(int progress) {
                try {
                    dialog.setProgress(progress);
                } catch (Throwable ignored) {
                    // ignored
                }
            }

            @Override
            public void dismiss() {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {}
                // Disposing the timer after dismiss stops a delayed show from bringing the dialog
                // back after it was dismissed.
                disposable.ifPresent(Disposable::dispose);
            }
        };
    }
}
