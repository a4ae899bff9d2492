/*
 * Shows the contacts backup page as the whole content and passes permission answers on to its
 * settings panel.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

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
        showUpButton();

        // The page is added only on the first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second page.
        if (savedInstanceState == null) {
            replaceFragment(android.R.id.content, new ContactView());
        }
    }

    /**
     * The answer to the contacts permission goes to the settings panel that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer is passed on only when the content fragment is a ContactView whose source
        // view is a DetailedSourceSettingsView; in any other case it stops after super.
        Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (page instanceof ContactView
                && ((ContactView) page).getSourceView() instanceof DetailedSourceSettingsView) {
            ((DetailedSourceSettingsView) ((ContactView) page).getSourceView())
                    .onPermissionsResult(requestCode, grantResults);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}
