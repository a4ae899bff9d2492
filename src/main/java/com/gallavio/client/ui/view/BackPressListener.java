package com.gallavio.client.ui.view;

/**
 * A functional interface for views that have custom behavior to perform
 * upon back button press.
 */
public interface BackPressListener {
    /**
     * Gets called when the user presses the back button.
     *
     * @return true, if the event was handled and the back press can
     * be considered fully consumed.
     */
    boolean onBackPressed();
}
