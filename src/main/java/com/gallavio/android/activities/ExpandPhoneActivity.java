package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

/**
 * The "free up space" screen: it hosts the expand phone page, which works out how much space the
 * backed-up items take on the device and deletes them on request.
 */
public class ExpandPhoneActivity extends ScreenBasicFragmentActivity implements Screen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(Controller.getInstance().getCoreServices().lookup("expandphone_title"));
        showUpButton();

        // On recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            replaceFragment(android.R.id.content, new ExpandPhoneFragment());
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EXPAND_PHONE_SCREEN_ID;
    }
}
