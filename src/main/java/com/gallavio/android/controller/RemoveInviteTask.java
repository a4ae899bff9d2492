package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

import java.util.Arrays;
import java.util.Vector;

/**
 * This is an asynchronous task that does remove invites using SAPI appservice
 * and notifies the callback of the result. If something goes wrong it
 * notifies the callback of the kind of error.
 */
public class RemoveInviteTask extends SapiAsyncTask<String> {

    public RemoveInviteTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... inviteIds) {
        FamilyHelper family = FamilyHelper.getInstance();
        // The ids are all cancelled in a single call, and the local invites are updated only when
        // that call succeeds.
        Vector<String> vInviteIds = new Vector<String>(Arrays.asList(inviteIds));
        try {
            family.updateInvites(family.cancelInvites(vInviteIds));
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
        return "removeinvite";
    }
}
