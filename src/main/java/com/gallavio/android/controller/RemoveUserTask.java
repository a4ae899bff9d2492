package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

/**
 * This is an asynchronous task that does remove users from family using SAPI appservice
 * and notifies the callback of the result. If something goes wrong it
 * notifies the callback of the kind of error. Currently supports removing
 * a single user per invocation.
 */
public class RemoveUserTask extends SapiAsyncTask<String> {

    public RemoveUserTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... objectIds) {
        FamilyHelper family = FamilyHelper.getInstance();
        try {
            // we support one user removal at a time...
            String objectId = objectIds[0];
            family.removeMember(objectId);
        } catch (SapiException e1) {
            handleSapiError(e1);
        } catch (Exception e2) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        return "removeuser";
    }
}
