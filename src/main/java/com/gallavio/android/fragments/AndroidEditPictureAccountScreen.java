package com.gallavio.android.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;

import app.db.SourceContext;

/**
 * Lets the user pick one of the pictures of the gallery as the account picture. The grid of the
 * gallery runs in picture selection mode on this screen; confirming hands the thumbnail path of
 * the chosen picture back to the caller (result code 11, extra picture_selected_ok).
 */
public class AndroidEditPictureAccountScreen extends ScreenBasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(Controller.getInstance().getCoreServices().lookup("accountsettings_edit_picture_title"));

        if (savedInstanceState == null) {
            // Only pictures can become the account picture.
            SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
            Fragment grid = (Fragment) gallery.getGridView();
            Bundle arguments = new Bundle();
            arguments.putString("EXTRA_FILTER_BY_MEDIA_TYPE", "picture");
            grid.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, grid)
                    .commit();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }

}
