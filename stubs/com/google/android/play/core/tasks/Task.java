/*
 * Stand-in for Play Core's Task (com.google.android.play:core), which is not served here. The
 * stand-in's tasks are complete when they are handed out; a listener added to one is called on
 * the main thread (at once when added there, else posted to it). Only the members that the app
 * calls are here.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<ResultT> {

    private final boolean successful;
    private final ResultT result;
    private final Exception exception;

    /** A task complete with the given result, or with the given failure when it is not null. */
    protected Task(ResultT result, Exception exception) {
        this.successful = exception == null;
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The result; throws when the task failed. */
    public ResultT getResult() {
        if (!successful) {
            throw new IllegalStateException("the task failed", exception);
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (successful) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        if (!successful) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void runOnMainThread(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
