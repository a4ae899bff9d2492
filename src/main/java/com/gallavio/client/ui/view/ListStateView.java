package com.gallavio.client.ui.view;

/**
 * Provide a view for a generic List component.
 * In the onStart, onStop, onDestroy it should behave as a State View
 */
public interface ListStateView {

    /**
     * Lifecycle hooks that the list container forwards.
     */
    void onStart();
    void onStop();
    void onDestroy();
}
