package com.altarel.IMP.transfermanager.transfer;

import app.curation.MovingAverage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A transfer monitor class that peeks at a transfer object periodically to see how fast it's going.
 */
public class TransferMonitor implements Runnable
{
    private Transfer transfer;
    private MovingAverage shortMeter;
    private MovingAverage longMeter;
    private long lastBytes;
    private int tickCounter;
    private boolean running = false;
    private boolean paused = false;
    private int sampleCount = 10;
    private int intervalMillis = 100;           // tick rate
    private int slowIntervalMillis = 500;       // slower tick rate
    private boolean throttled = false;          // whether to use the slower tick rate and skip sampling
    private Future<?> task;                           // future for a scheduled task that runs monitor
    private static ExecutorService executor;          // threadpool for scheduling monitor tasks

    /**
     * Creates a monitor for the given transfer
     * @param transfer the monitored transfer
     */
    public TransferMonitor(Transfer transfer)
    {
        this.transfer = transfer;
        this.throttled = false;

        this.shortMeter = new MovingAverage(5);
        this.longMeter = new MovingAverage(15);

        getExecutor();
    }

    /**
     * Gets the thread pool executor that runs all transfer monitor tasks.  If one does not exist
     * it gets created.
     * @return the threadpool executor
     */
    private ExecutorService getExecutor()
    {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new MonitorThreadFactory());
        }
        return executor;
    }

    /**
     * Shutdown any currently running monitor threads and drop the executor.
     */
    public static void shutdownExecutor()
    {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Adjusts the monitor tick interval based on the network speed.  The interval grows
     * with the speed, between 100 and 1000 milliseconds.
     *
     * @param netSpeed the current speed as measured by the network monitor
     */
    public synchronized void adjustInterval(long netSpeed)
    {
        float interval = netSpeed / 1.31072E08f;
        interval = Math.max(Math.min(interval, 1), 0.1f);
        interval *= 1000;
        int intervalMillis = (((int)(Math.ceil(interval)) + 99) / 100) * 100;

        switch (intervalMillis) {
            case 300:
                intervalMillis = 200;
                break;
            case 400:
            case 600:
            case 700:
                intervalMillis = 500;
                break;
            case 800:
            case 900:
                intervalMillis = 1000;
                break;
        }

        this.intervalMillis = intervalMillis;
        this.sampleCount = 1000 / intervalMillis;
    }

    /**
     * Resets the current byte counters.  Call this to do a reset when the transfer resumes from
     * some other position (such as during resume).
     * @param lastBytes the new byte count
     */
    public synchronized void resetBytes(long lastBytes)
    {
        this.lastBytes = lastBytes;
    }

    /**
     * Tells whether the long meter is full.
     * @return true if the long moving average is full
     */
    public boolean isLongReady()
    {
        return longMeter.isFull();
    }

    /**
     * Tells whether the short meter is full.
     * @return true if the short moving average is full
     */
    public boolean isShortReady()
    {
        return shortMeter.isFull();
    }

    /**
     * Resumes taking samples.
     */
    public void resume()
    {
        paused = false;
    }

    /**
     * Pauses taking samples.
     */
    public void pause()
    {
        paused = true;
    }

    /**
     * Monitors the transfer by calculating the average download/upload speed.
     */
    public void startMonitoring()
    {
        shortMeter.reset();
        longMeter.reset();
        tickCounter = 0;
        running = true;
        paused = false;
        task = getExecutor().submit(this);
    }

    /**
     * Stops monitoring the transfer.
     */
    public void stopMonitoring()
    {
        running = false;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void run()
    {
        while (running) {
            if (!paused) {
                if (!throttled) {
                    synchronized (this) {                                // start of atomic block
                        // take a sample once every sampleCount ticks
                        if (tickCounter == 0) {
                            long currentBytes = transfer.getBytesTransferred();

                            // compute the number of bytes sent in the time slice
                            long sample = Math.max(0, currentBytes - lastBytes);
                            lastBytes = currentBytes;

                            // store the sample in both moving averages
                            shortMeter.add(sample);
                            longMeter.add(sample);

                            // start a new sample countdown
                            tickCounter = sampleCount;
                        }

                        // decrement the short sample countdown
                        tickCounter -= 1;
                    }                                                  // synchronized block end
                }

                // if we are stopped, don't send any notifications, although exit gracefully
                if (running && !paused) {
                    transfer.notifyProgress();
                }
            }

            try {
                Thread.sleep(throttled? slowIntervalMillis : intervalMillis);
            } catch (InterruptedException e) {
                return;                                        // cancelled by stopMonitoring
            }
        }
    }

    /**
     * Gets the current upload/download rate (in bytes per second) based on the short meter.
     * @return the current upload/download rate
     */
    public float getShortRate()
    {
        return shortMeter.getAverage();
    }

    /**
     * Gets the current upload/download rate (in bytes per second) based on the long meter.
     * @return the current upload/download rate
     */
    public float getLongRate()
    {
        return longMeter.getAverage();
    }

    /**
     * Thread factory that creates numbered transfer monitor threads.
     */
    private static class MonitorThreadFactory implements ThreadFactory
    {
        private static int threadCount = 1;

        @Override
        public Thread newThread(Runnable runnable)
        {
            String name = "Monitor-" + threadCount++;
            return new Thread(runnable, name);
        }
    }
}
