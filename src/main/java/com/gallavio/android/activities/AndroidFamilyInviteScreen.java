package com.gallavio.android.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;

/**
 * Screen where the family owner invites members by e-mail. It hosts the invite page and closes
 * once the invitations are sent; on an error it stays, and the page offers to retry.
 */
public class AndroidFamilyInviteScreen extends ScreenBasicFragmentActivity
        implements FamilyInviteFragment.InviteListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(Controller.getInstance().getCoreServices().lookup("family_invite_title"));
        showUpButton();

        FamilyInviteFragment inviteFragment;
        if (savedInstanceState == null) {
            inviteFragment = new FamilyInviteFragment();
            replaceFragment(android.R.id.content, inviteFragment);
        } else {
            inviteFragment = (FamilyInviteFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        if (inviteFragment != null) {
            inviteFragment.setListener(this);
        }
    }

    @Override
    public void onInviteSent() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onInviteError(String errorMessage) {
        // The page shows the error with a retry action; the screen stays open for it.
    }

    /**
     * The contacts permission asked by the invite page comes back here and is handed to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof FamilyInviteFragment) {
            ((FamilyInviteFragment) fragment).onPermissionResult(requestCode, grantResults);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }
}
