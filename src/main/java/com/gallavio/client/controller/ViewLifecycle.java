package com.gallavio.client.controller;

import com.gallavio.client.ui.ScreenContext;

/**
 * Interface that allows views to receive callbacks from a controller so they
 * can properly react to changes in their state.
 */
public interface ViewLifecycle {
    /**
     * Called when the view is destroyed.
     */
    public void onDestroy();

    /**
     * Called when the view resumes, with its screen context.
     */
    public void onResume(ScreenContext screenContext);

    public void onPause();

}
