package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.android.source.contact.ContactView;
import com.gallavio.client.controller.Controller;

/**
 * The contacts backup: whether the contacts are backed up, their state, and importing them.
 */
public class AndroidContactsScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(Controller.getInstance().getCoreServices().lookup("menu_contacts"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ContactView())
                    .commit();
        }
    }

    /**
     * The answer to the contacts permission goes to the settings panel that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (page instanceof ContactView
                && ((ContactView) page).getSourceView() instanceof DetailedSourceSettingsView) {
            ((DetailedSourceSettingsView) ((ContactView) page).getSourceView())
                    .onPermissionsResult(requestCode, grantResults);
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
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}
