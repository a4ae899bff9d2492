/*
 * Groups RxJava subscriptions by lifecycle state, with one CompositeDisposable per state created
 * on first request. Callers add subscriptions under a state and later dispose every group at or
 * above a given state. The map has no synchronization; getComposite and disposeAtLeast throw
 * unless called on the main thread.
 */
package com.gallavio.platform;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;

public class LifecycleDisposables {

    private HashMap<Lifecycle.State, CompositeDisposable> disposables
            = new HashMap<>();

    /**
     * The group is removed after disposal because a disposed CompositeDisposable immediately
     * disposes anything added later. The next getComposite therefore starts a fresh group.
     */
    private void disposeState(Lifecycle.State state) {
        if (disposables.containsKey(state)) {
            DisposableUtils.disposeQuietly(disposables.get(state));
            disposables.remove(state);
        }
    }

    /**
     * This method cannot be called from a non-ui thread.
     */
    public void disposeAtLeast(Lifecycle.State state) {
        checkMainThread();

        // Example: disposeAtLeast(STARTED) disposes the STARTED and RESUMED groups and keeps the
        // DESTROYED, INITIALIZED and CREATED groups.
        for (Lifecycle.State st : Lifecycle.State.values()) {
            if (st.isAtLeast(state)) {
                disposeState(st);
            }
        }
    }


    /**
     * This method cannot be called from a non-ui thread.
     */
    public CompositeDisposable getComposite(Lifecycle.State state) {
        checkMainThread();

        if (!disposables.containsKey(state)) {
            disposables.put(state, new CompositeDisposable());
        }
        return disposables.get(state);
    }

    public void disposeAll() {
        // iterate over a copy, disposeState removes entries from the map
        for (Lifecycle.State state : new ArrayList<>(disposables.keySet())) {
            disposeState(state);
        }
        disposables.clear();
    }


    protected void checkMainThread() {
        // A thread without a Looper gets null here, which never equals the main Looper, so it also
        // throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("It's not possible to retrieve composite disposable from non-ui thread.");
        }
    }
}
