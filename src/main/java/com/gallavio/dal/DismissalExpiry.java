package com.gallavio.dal;

import app.store.Store;
import com.gallavio.util.Clock;

import java.util.concurrent.TimeUnit;

/**
 * Records when something was dismissed and treats it as dismissed for seven days afterwards.
 */
public class DismissalExpiry {

    private static final long dismissalPeriodMillis = TimeUnit.DAYS.toMillis(7);
    private final Store settings;
    private final String key;
    private final Clock clock;

    protected DismissalExpiry(Store settings, String key, Clock clock) {
        this.settings = settings;
        this.key = key;
        this.clock = clock;
    }

    /**
     * Indicates whether a dismissal was recorded and is less than seven days old.
     *
     * @return true if a dismissal was recorded and it hasn't expired,
     * false if no dismissal is recorded or it has expired
     */
    public boolean isDismissedRecently() {

        // -1 marks no recorded dismissal and is also what clearDismissal writes.
        long lastDismissed = settings.get(key, long.class, -1L);

        if (lastDismissed == -1) {
            return false;
        }

        // For a dismissal at time T, it stays active while now is before T plus 604,800,000 ms
        // (seven days).
        long expiry = lastDismissed + dismissalPeriodMillis;

        return clock.getTimeMillis() < expiry;
    }

    /**
     * Clears the dismissal timestamp by resetting it to -1.
     */
    public void clearDismissal() {
        settings.put(key, -1L);
    }

    /**
     * Stores the current time as the dismissal timestamp.
     */
    public void markDismissed() {
        settings.put(key, clock.getTimeMillis());
    }

}
