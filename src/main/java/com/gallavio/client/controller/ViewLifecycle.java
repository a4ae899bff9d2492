package com.gallavio.client.controller;

import com.gallavio.client.ui.ScreenContext;

/**
 * Interface that allows views to receive callbacks from a controller so they
 * can properly react to changes in their state.
 */
public interface ViewLifecycle {
    /**
     * Called when the view starts.
     */
    public void onStart();

    /**
     * Called when the displayed item changes, with the new screen context.
     */
    public void onItemChanged(ScreenContext screenContext);

    public void onPause();

}
