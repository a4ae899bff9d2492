package com.gallavio.android.controller;

/**
 * This interface represents an object to be used to receive the results of
 * a certain action (e.g. send invite etc.)
 */
public interface ResultCallback2 {
    /**
     * Called on failure with a localized, user-facing message.
     */
    void onFinishedWithMessage(String message);

    void onFinished();
}
