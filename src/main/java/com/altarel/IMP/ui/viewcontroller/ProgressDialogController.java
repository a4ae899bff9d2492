package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

/**
 * A view controller for displaying a progress dialog.
 */
public class ProgressDialogController extends ViewController {
    private TextView percentageTextView;
    private ProgressBar progressBar;

    private String title = "";
    private int titleResId;
    private String progressText;
    private int progressTextResId;
    private TextView progressTextView;

    private int maxProgress;

    private ProgressUpdater progressUpdater = new ProgressUpdater();

    private Runnable onVisibleAction;

    /**
     * Creates a new progress dialog view controller.
     */
    public ProgressDialogController() {
        super();
    }

    public void setTitle(String title) {
        // Null is stored as an empty string so the title view never gets null.
        this.title = title != null ? title : "";
    }

    public void setProgressTextResId(int progressTextResId) {
        this.progressTextResId = progressTextResId;
        if (progressTextView != null) {
            progressTextView.setText(progressTextResId);
        }
    }

    /**
     * Sets the maximum progress value.
     *
     * @param maxProgress The progress value.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
        }
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    /**
     * Sets the current progress value and updates the percentage text.
     * The call has no effect until the content view has been created.
     *
     * @param progress The progress value.
     */
    public void setProgress(int progress) {
        // Does nothing before the content view exists or after dismissal, when progressUpdater is
        // null.
        if (progressBar != null && progressUpdater != null) {
            progressUpdater.setProgress(progress);
            // The percentage text is updated through a posted Runnable so it runs on the view's
            // thread; all posts share one updater, so only the latest value is shown.
            percentageTextView.post(progressUpdater);
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // inflate the progress dialog layout

        View view = layoutInflater.inflate(R.layout.progress_dialog, viewGroup, false);

        // set the titles text

        TextView titleTextView = (TextView) view.findViewById(R.id.title_view);
        // A nonzero resource id takes precedence over the plain title string.
        if (titleResId != 0) {
            titleTextView.setText(titleResId);
        } else {
            titleTextView.setText(title);
        }

        // set the progress text

        progressTextView = (TextView) view.findViewById(R.id.progress_text);
        if (progressTextResId != 0) {
            progressTextView.setText(progressTextResId);
        } else {
            progressTextView.setText(progressText);
        }

        // set the percentage text

        percentageTextView = (TextView) view.findViewById(R.id.percentage_text);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(maxProgress);

        // register the cancel button click handler

        View cancelButton = view.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(0);
            }
        });

        return view;
    }

    @Override
    protected void onVisible() {
        if (onVisibleAction != null) {
            // Posting delays the action until after the view is attached and laid out.
            progressBar.post(onVisibleAction);
        }
    }

    /**
     * Sets local attributes appropriately when the controller is about to be dismissed.
     *
     * @param result Indicates the modal result of the dismissal.
     */
    @Override
    protected void willDismiss(int result) {
        // release dependencies

        progressUpdater = null;
    }

    public void showWithRunnable(Runnable onVisibleAction, PresentationCompletionHandler completionHandler) {
        this.onVisibleAction = onVisibleAction;

        super.showModal(completionHandler);
    }

    private class ProgressUpdater implements Runnable {
        private float progress;

        public void setProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void run() {


            if (percentageTextView != null) {
              // The result is clamped to 0..100. If maxProgress is 0 the float division gives
              // infinity or NaN; infinity clamps to 100, NaN casts to 0. Example: 30 of 120 gives
              // 25%.
              int currentProgress = (int) Math.max(Math.min(progress / maxProgress * 100.0f, 100.0f), 0.0f);
              percentageTextView.setText(Integer.toString(currentProgress) + "%");
            }
        }
    }
}
