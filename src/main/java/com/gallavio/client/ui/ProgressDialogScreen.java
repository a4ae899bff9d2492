package com.gallavio.client.ui;

import android.app.Activity;

import com.gallavio.client.ui.view.PagerView;

/**
 * This view represents a progress screen.
 *
 */
public interface ProgressDialogScreen extends ScreenContext, PagerView {
    /**
     * show2 displays the dialog; close and dismiss both take it down.
     */
    void show2();
    void close();
    void setMessage(String message);
    void setProgress(int progress);
    /**
     * cancel runs when the user cancels the dialog.
     */
    void setOnCancel(Runnable cancel);
    int getProgress();
    void dismiss();

    /**
     * The activity in which croutons for this screen are shown.
     */
    Activity getCroutonContainer();
}
