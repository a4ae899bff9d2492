/*
 * Requests a later run after a delay in the given time unit.
 */
package com.gallavio.transfer;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    public void schedule(final int delay, TimeUnit unit);
}
