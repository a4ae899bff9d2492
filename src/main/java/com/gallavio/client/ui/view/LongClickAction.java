package com.gallavio.client.ui.view;

/**
 * Represents logic that needs to be executed when a view has been long-clicked.
 * May be used as a functional interface where necessary
 */
public interface LongClickAction {
    /**
     * Runs when the view is long-clicked.
     */
    void onLongClick();
}
