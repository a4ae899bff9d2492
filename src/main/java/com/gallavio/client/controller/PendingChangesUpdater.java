/*
 * Runs a task on a daemon thread each time wake is called. The thread waits on a lock, sleeps for
 * a second after each wake and then runs the task. The constructor does not return until the
 * thread has entered its loop. stop sets a flag and interrupts the thread so the loop ends.
 */
package com.gallavio.client.controller;

import com.gallavio.util.AppLogger;

/**
 * Runs the given task on a daemon thread, about a second after each wake up.
 */
public class PendingChangesUpdater implements Wakeable {

    protected UpdaterThread updater;

    public PendingChangesUpdater(final Runnable runnable) {

        updater = new UpdaterThread(runnable);

        updater.start();
        // started is set inside the lock just before the first wait, and wakeUp needs the same
        // lock, so any wake after the constructor returns reaches a waiting thread.
        while (!updater.isStarted()) {
            try {
                Thread.yield();
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (updater != null) {
            updater.requestStop();
            // The interrupt breaks the thread out of wait or sleep so it sees the stop flag
            // without another wake.
            updater.interrupt();
            // Once this is null, later calls to wake and stop do nothing.
            updater = null;
        }
    }

    @Override
    public void wake() {
        if (updater != null) {
            updater.wakeUp();
        }
    }

    private static class UpdaterThread extends Thread {

        private long delayMs = 1000;
        private Runnable task;
        private volatile boolean stopRequested = false;
        private volatile boolean started = false;
        private final Object lock = new Object();

        public UpdaterThread(Runnable runnable) {
            setDaemon(true);
            task = runnable;
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isStarted() {
            return started;
        }

        public void wakeUp() {
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void run() {
            boolean runOnce = false;
            while (!stopRequested) {
                try {
                    synchronized (lock) {
                        if (!started) {
                            started = true;
                        }
                        // This is skipped on the first pass, so the task never runs at start-up.
                        // After a wake the thread sleeps for delayMs, comes back round the loop
                        // and runs the task here.
                        if (runOnce) {
                            task.run();
                        }
                        lock.wait();
                        runOnce = true;
                    }
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                } catch (Throwable t) {
                    AppLogger.error("MetadataTableBasicUpdater", "Exception, while handling pending changes", t);
                }
            }
        }
    }
}
