/*
 * Sends family invitations to the given email addresses in the background and reports the outcome.
 * With the context-only constructor, the outcome is posted on the event bus as a
 * FamilyInvitesMessage: code 0 on success, or code 1 with the error message and the attempted
 * addresses.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.bus.EventBus;

import java.util.Arrays;
import java.util.Vector;

/**
 * This task does the invitation using SAPI appservice and notifies the
 * callback of the result. If something goes wrong it notifies the
 * callback of the kind of error.
 */
public class InviteFamilyTask extends SapiAsyncTask<String> {
    /**
     * Starts empty so the failure message never carries a null invite list, even if no emails were
     * passed.
     */
    private String[] invitees = new String[]{};

    public InviteFamilyTask(Context context) {
        super(context);
        // Replaces the null callback left by the base constructor, which routes results to the
        // event bus.
        callback = new ResultCallback2() {
            @Override
            public void onFinished() {
                FamilyInvitesMessage message = new FamilyInvitesMessage(0);
                EventBus.getInstance().post(message);
            }

            @Override
            public void onFinishedWithMessage(String message) {
                FamilyInvitesMessage familyInvitesMessage = new FamilyInvitesMessage(1, message);
                familyInvitesMessage.setInvites(invitees);
                EventBus.getInstance().post(familyInvitesMessage);
            }
        };
    }

    public InviteFamilyTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... emails) {
        FamilyHelper family = FamilyHelper.getInstance();
        // Saved before the network calls so the failure callback, which runs after this method
        // returns, can attach the addresses.
        invitees = emails;
        Vector<String> vEmails = new Vector<String>(Arrays.asList(emails));
        try {
            // The response from sendInvites is passed straight to updateInvites. A failure in
            // either call sets the error message used by the callback.
            family.updateInvites(family.sendInvites(vEmails));
        } catch (SapiException e1) {
            handleSapiError(e1);
        } catch (Exception e2) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        return "invitefamily";
    }
}
