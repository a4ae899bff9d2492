package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import bd.com.robi.mydrive.R;

/**
 * Dialog fragment used by the display manager for its progress dialogs and its custom-view
 * dialogs. The content is given when the fragment is made; a fragment recreated by the system
 * without it closes itself.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Builds the views of a custom dialog in the activity that shows it.
     */
    public interface CustomViewProvider {
        View createContentView(FragmentActivity activity);

        View createCustomTitle(FragmentActivity activity);

        /**
         * The content of a dialog that edits a text; null when the dialog has no text to edit.
         */
        View createEditContentView(FragmentActivity activity, EditText editText);
    }

    /**
     * Makes the dialog fragments that the display manager shows.
     */
    public static class DialogFactory {

        /**
         * A progress dialog: with a cancel button it spins, otherwise it shows a horizontal bar
         * whose progress and maximum can be set. The cancel listener is told when the user
         * cancels it.
         */
        public static DialogFragment newProgressDialog(String title, String message, boolean showCancelButton, DialogInterface.OnCancelListener cancelListener) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.progress = true;
            fragment.title = title;
            fragment.message = message;
            fragment.showCancelButton = showCancelButton;
            fragment.cancelListener = cancelListener;
            return fragment;
        }

        /**
         * A dialog whose title and content come from the provider.
         */
        public static DialogFragment newCustomDialog(CustomViewProvider provider, DialogInterface.OnCancelListener cancelListener) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.viewProvider = provider;
            fragment.cancelListener = cancelListener;
            return fragment;
        }
    }

    private boolean progress;
    private String title;
    private String message;
    private boolean showCancelButton;
    private DialogInterface.OnCancelListener cancelListener;
    private CustomViewProvider viewProvider;

    /**
     * Colours the buttons of the dialog with the accent colour once it is shown.
     */
    public static void setTintOnShow(final Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog instanceof AlertDialog) {
                int color = ContextCompat.getColor(dialog.getContext(), R.color.accent);
                tint(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE), color);
                tint(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE), color);
                tint(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL), color);
            }
        });
    }

    private static void tint(Button button, int color) {
        if (button != null) {
            button.setTextColor(color);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is not saved with the fragment, so a recreated fragment has nothing to show.
        if (!progress && viewProvider == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        if (progress) {
            ProgressDialog dialog = new ProgressDialog(activity);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            dialog.setIndeterminate(showCancelButton);
            dialog.setProgressStyle(showCancelButton ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
            dialog.setOwnerActivity(activity);
            return dialog;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (viewProvider != null) {
            View customTitle = viewProvider.createCustomTitle(activity);
            if (customTitle != null) {
                builder.setCustomTitle(customTitle);
            }
            View content = viewProvider.createContentView(activity);
            if (content != null) {
                builder.setView(content);
            }
        }
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        setTintOnShow(dialog);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
