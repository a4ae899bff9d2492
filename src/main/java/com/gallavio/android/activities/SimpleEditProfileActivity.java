package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.android.fragments.EditPersonalInfoFragment;
import com.gallavio.client.controller.Controller;

/**
 * Lets the user edit the name and picture of the profile, for example from the family members
 * list. Saving stores the profile and closes the screen.
 */
public class SimpleEditProfileActivity extends IntroduceProfileActivity {

    @Override
    protected String getTitleText() {
        return Controller.getInstance().getCoreServices().lookup("edit_profile_title");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menuid_edit_profile_confirm, Menu.NONE,
                Controller.getInstance().getCoreServices().lookup("edit_profile_save"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_edit_profile_confirm) {
            saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The controller checks the connection and the fields first; the screen closes once the
     * profile is saved.
     */
    private void saveProfile() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_profile_info);
        if (fragment instanceof EditPersonalInfoFragment) {
            // The names typed here are checked: an empty first and last name is refused.
            ((EditPersonalInfoFragment) fragment).getPropertiesController().setEditMode(true);
            ((EditPersonalInfoFragment) fragment).getPropertiesController().saveProfile(() -> {
                setResult(RESULT_OK);
                finish();
            });
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID;
    }
}
