package com.gallavio.client.ui;

/**
 * Schedule a runnable after a while.
 */
public interface RunnableScheduler {

    /**
     * Run this runnable after the given delay.
     */
    public void runDelayed(Runnable runnable, int delay);
}
