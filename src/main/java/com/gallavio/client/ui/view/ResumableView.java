package com.gallavio.client.ui.view;

/**
 * Represents logic that needs to be executed when this view is resumed or paused
 * May be used as a functional interface where necessary
 */
public interface ResumableView {

    /**
     * Called when the view is resumed.
     */
    void onResume4();

    /**
     * Called when the view is paused.
     */
    void onPause2();
}
