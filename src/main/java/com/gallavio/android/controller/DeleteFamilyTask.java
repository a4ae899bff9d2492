/*
 * Deletes the user's family on a background thread through FamilyHelper, and routes failures to
 * the base task's error handlers.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

/**
 * Task that deletes the user's family
 *
 */
public class DeleteFamilyTask extends SapiAsyncTask<Void> {

    public DeleteFamilyTask(Context c, ResultCallback2 callback) {
        super(c, callback);
    }

    /**
     * SapiException is caught first so it reaches handleSapiError, and other exceptions get the
     * generic handler. The result is always null.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            FamilyHelper.getInstance().deleteFamily();
        } catch (SapiException e) {
            handleSapiError(e);
        } catch (Exception e) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        return "deletefamily";
    }
}
