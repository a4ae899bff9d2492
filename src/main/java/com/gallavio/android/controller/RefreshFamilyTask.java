/*
 * Refreshes the family data and then its member list in the background. If saveFamily throws,
 * updateFamilyMembers is skipped, and the error is turned into a message for the callback.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

/**
 * This class refreshes the family and loads the member list using
 * SAPI appservice.
 */
public class RefreshFamilyTask extends SapiAsyncTask<Void> {

    public RefreshFamilyTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(Void... unused) {
        try {
            // Order matters: the member list is updated only after the family itself has been
            // saved.
            FamilyHelper.getInstance().saveFamily();
            FamilyHelper.getInstance().updateFamilyMembers();
        } catch (SapiException e1) {
            handleSapiError(e1);
        }
        catch (Exception e2) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        throw new AbstractMethodError();
    }
}
