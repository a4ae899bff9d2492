package com.gallavio.util;

import java.util.concurrent.Executor;

/**
 * A serial executor whose pending tasks can be cleared
 */
public class ExecutorCache extends SerialExecutor {

    /**
     * Delegates to SerialExecutor, which runs the queued tasks one at a time on the given
     * executor.
     */
    public ExecutorCache(Executor executor) {
        super(executor);
    }

    /**
     * Drops only tasks still queued; a task already running is not affected.
     */
    public void clear() {
        tasks.clear();
    }
}
