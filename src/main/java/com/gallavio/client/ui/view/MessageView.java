package com.gallavio.client.ui.view;

/**
 * Shows user-facing success and error messages.
 */
public interface MessageView {

    /**
     * Notify user about a success
     */
    void showMessage(String message);

    /**
     * Notify user about an error
     */
    void showError(String message);
}
