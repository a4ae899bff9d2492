package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;

/**
 * Refreshes the family members and their pictures after the user profile changed, so the
 * family shows the new name and picture.
 */
public class UpdateFamilyTask extends SapiAsyncTask<Void> {

    public UpdateFamilyTask(Context context, ResultCallback2 callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(Void... unused) {
        try {
            FamilyHelper family = FamilyHelper.getInstance();
            family.updateFamilyMembers();
            family.refreshMemberPictures();
        } catch (Exception e) {
            handleGenericError();
        }
        return null;
    }

    @Override
    protected String getActionName() {
        return "updatefamily";
    }
}
