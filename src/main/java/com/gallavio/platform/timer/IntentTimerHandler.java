package com.gallavio.platform.timer;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.HashMap;

/**
 * Keeps Runnables keyed by the action id carried in the ACTION_ID intent extra. Each entry fires
 * once and is removed when its intent arrives.
 */
public class IntentTimerHandler extends TimerHandler {

    private HashMap<Integer, Runnable> runnablesById = new HashMap<Integer, Runnable>();
    private HashMap<Runnable, PendingIntent> pendingIntents = new HashMap<Runnable, PendingIntent>();

    private static IntentTimerHandler instance;

    private IntentTimerHandler() {
    }

    public static synchronized IntentTimerHandler getInstance() {
        if (instance == null) {
            instance = new IntentTimerHandler();
        }
        return instance;
    }

    /**
     * Searches by value with reference equality and removes only the first id mapped to runnable. The
     * loop breaks straight after the removal, which avoids a ConcurrentModificationException on
     * the key set.
     */
    private void removeRunnable(Runnable runnable) {
        for (Integer id : this.runnablesById.keySet()) {
            Runnable mapped = this.runnablesById.get(id);
            if (mapped == runnable) {
                this.runnablesById.remove(id);
                break;
            }
        }
    }

    public synchronized void handleIntent(Intent intent) {
        // A value of -1 means the extra is missing, so an intent without an id is ignored.
        int id = intent.getIntExtra("ACTION_ID", -1);
        if (id != -1) {
            Runnable runnable = this.runnablesById.get(id);
            if (runnable != null) {
                removeRunnable(runnable);
                pendingIntents.remove(runnable);
                // The Runnable runs on a new thread so that broadcast handling is not blocked. It
                // is removed from both maps first, so it never fires twice.
                new Thread(runnable).start();
            }
        }
    }

}
