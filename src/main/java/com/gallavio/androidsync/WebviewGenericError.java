package com.gallavio.androidsync;

import android.os.Bundle;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;

import bd.com.robi.mydrive.R;

/**
 * Shown when a web page of the app cannot be loaded: it tells the user that something went wrong
 * and closes when the user dismisses the message.
 */
public class WebviewGenericError extends AppCompatActivity implements ScreenContext {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.media_list_something_went_wrong_please_try_again)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID;
    }
}
