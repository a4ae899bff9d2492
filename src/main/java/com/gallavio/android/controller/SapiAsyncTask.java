package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

/**
 * Abstract class to support SAPI invocations from Android UI.
 * It keeps a reference to a callback that is notified of the result or
 * the error.
 */
public abstract class SapiAsyncTask<T> extends AsyncTask<T, Void, Void> {

    /**
     * this is used to receive the result of the task
     */
    ResultCallback2 callback;
    
    /**
     * Written on the background thread by the handle*Error methods and read in onPostExecute. Null
     * means success.
     */
    private String errorMessage = null;
    
    public SapiAsyncTask(Context context) {
        this(context, null);
    }

    /**
     * The context is not stored. Only the callback is kept, and it may be null, in which case the
     * result is dropped.
     */
    public SapiAsyncTask(Context context, ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Void data) {
        super.onPostExecute(data);
        // Exactly one callback method runs, and onFinishedWithMessage is chosen whenever an error
        // was recorded.
        if (callback == null) return;

        if (errorMessage != null) {
            callback.onFinishedWithMessage(errorMessage);
        } else {
            callback.onFinished();
        }
    }

    /**
     * Key used to pick the localized error strings for this action.
     */
    protected abstract String getActionName();

    /**
     * Called from doInBackground to get the error localized string from the
     * given SAPI error.
     */
    protected void handleSapiError(SapiException e) {
        errorMessage = FamilyHelper.getInstance().getLocalizedError(e,
                getActionName());
    }

    /**
     * Called from doInBackground to get a generic error localized string from
     * the action related to this task
     */
    protected void handleGenericError() {
        errorMessage = FamilyHelper.getInstance().
                getLocalizedString(getActionName());
    }
    
}
