/*
 * Debounces search text changes. Each change cancels the pending timer and schedules a new one for
 * 800 ms later, so only text that stays unchanged for 800 ms reaches the delegate, posted to the
 * main thread. Submits are not handled here and return false.
 */
package com.gallavio.android.activities.view;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedSearchQueryListener implements SearchView.OnQueryTextListener {

    private SearchView.OnQueryTextListener delegate;

    private Timer debounceTimer = new Timer();

    public DelayedSearchQueryListener(SearchView.OnQueryTextListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Timer tasks run on the timer's own thread, so the delegate call is posted to the main
        // looper; the task then cancels its timer, which ends that timer's thread.
        final TimerTask currentTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> delegate.onQueryTextChange(s));
                debounceTimer.cancel();
            }
        };
        // A cancelled Timer cannot schedule again, so a new one replaces it. Example: changes at 0
        // ms and 500 ms leave only the second, which fires at 1300 ms.
        debounceTimer.cancel();
        debounceTimer = new Timer();
        debounceTimer.schedule(currentTask, 800);
        // Reports the change as handled at once, although the delegate runs later.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
}
