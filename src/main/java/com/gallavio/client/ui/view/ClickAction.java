package com.gallavio.client.ui.view;

/**
 * Represents logic that needs to be executed when a view has been clicked.
 * May be used as a functional interface where necessary
 */
public interface ClickAction {
    /**
     * Runs when the view is clicked.
     */
    void onClick();
}
