package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.fragments.JoinLabelFragment;
import com.gallavio.client.controller.Controller;

/**
 * Opened from an invitation to a shared album: it offers to join the album named in the pending
 * invitation and lists the albums shared with the user.
 */
public class SharedLabelScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(Controller.getInstance().getCoreServices().lookup("shared_albums_title"));
        showUpButton();

        if (savedInstanceState == null) {
            replaceFragment(android.R.id.content, JoinLabelFragment.newInstance());
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_LABEL_SCREEN_ID;
    }
}
