/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor.
 */
package com.gallavio.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    final Executor delegate;
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.delegate = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        // Each task is wrapped so that finishing it, even by throwing, hands the next queued task
        // to the delegate.
        tasks.offer(() -> {
            try {
                r.run();
            } finally {
                scheduleNext();
            }
        });
        // A null active means nothing is running, so only then does a submission start the chain.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            delegate.execute(active);
        }
    }
}
