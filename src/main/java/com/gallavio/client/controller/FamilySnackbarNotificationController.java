package com.gallavio.client.controller;

import app.store.Store;

import io.reactivex.a;
import io.reactivex.b0;
import io.reactivex.l_2;

/**
 * Tracks when family notifications were last read and last synced, so it can tell whether a sync
 * came after the last read.
 */
public class FamilySnackbarNotificationController {

    private static final String STORE_READ_KEY = "FamilySnackbarNotificationControllerSTORE_READ_KEY";
    private static final String STORE_SYNC_KEY = "FamilySnackbarNotificationControllerSTORE_SYNC_KEY";
    private Store store;

    public FamilySnackbarNotificationController() {
        this(Controller.getInstance().getNotifier());
    }

    public FamilySnackbarNotificationController(Store store) {
        this.store = store;
    }

    private l_2<Long> getLastReadTime() {
        return store.getMaybe(STORE_READ_KEY, Long.class);
    }

    private l_2<Long> getLastSyncTime() {
        return store.getMaybe(STORE_SYNC_KEY, Long.class);
    }

    public b0<Boolean> isUnreadBeforeSync() {
        // A missing time counts as 0. Before any sync it returns false; once a sync is stored and
        // nothing has been read, it returns true.
        return b0.a(getLastReadTime().b(0L).j(),
                getLastSyncTime().b(0L).j(),
                (lastReadTime, lastSyncTime) -> lastReadTime < lastSyncTime);
    }

    public a markRead() {
        // The wall-clock time is written on the io.reactivex.l0.a.b() scheduler.
        return a.c(() -> store.put(STORE_READ_KEY, System.currentTimeMillis()))
                .b(io.reactivex.l0.a.b());
    }

    public a markSynced() {
        return a.c(() -> store.put(STORE_SYNC_KEY, System.currentTimeMillis()))
                .b(io.reactivex.l0.a.b());
    }
}
