package com.gallavio.util.rx;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The schedulers that the app's streams observe on.
 */
public class RxSchedulers {

    /**
     * @return the scheduler of the Android main thread
     */
    public static Scheduler mainScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
