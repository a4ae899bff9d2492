package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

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
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, JoinLabelFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_LABEL_SCREEN_ID;
    }
}
