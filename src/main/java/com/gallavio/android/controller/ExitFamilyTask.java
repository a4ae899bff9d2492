package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

/**
 * This is an asynchronous task that does leave family using SAPI appservice
 * and notifies the callback of the result. If something goes wrong it
 * notifies the callback of the kind of error.
 */
public class ExitFamilyTask extends SapiAsyncTask<Void> {

    public ExitFamilyTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    /**
     * Errors are only recorded here. The callback is invoked from onPostExecute on the UI thread
     * with either the localized message or a plain success.
     */
    @Override
    protected Void doInBackground(Void... unused) {
        FamilyHelper family = FamilyHelper.getInstance();
        try {
            family.leaveFamily();
        } catch (SapiException e1) {
            handleSapiError(e1);
        } catch (Exception e2) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        // This key is used to look up the localized error text.
        return "exitfamily";
    }
}
