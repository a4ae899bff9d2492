/*
 * Abstract activity that shows a profile picture chooser and a personal info editor side by side
 * in one layout, with a title each subclass supplies and an Up button that acts like Back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.android.fragments.EditPersonalInfoFragment;

/**
 * Common activity for setting up the user profile.
 */
public abstract class IntroduceProfileActivity extends ScreenBasicFragmentActivity {

    protected EditPersonalInfoFragment profileInfoFragment;
    private Fragment profilePictureFragment;

    protected abstract String getTitleText();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(bd.com.robi.mydrive.R.layout.actintroduceyourself);

        // Fragments are added only on first creation; after a recreate, the fragment manager
        // restores them, and adding again would put a second copy in each container.
        if (savedInstanceState == null) {
            profileInfoFragment = new EditPersonalInfoFragment();
            profilePictureFragment = new ChooseProfilePictureFragment();

            // The two fragments go in through two separate transactions, each committed on its
            // own.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(bd.com.robi.mydrive.R.id.fragment_profile_picture, profilePictureFragment);
            transaction.commit();

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(bd.com.robi.mydrive.R.id.fragment_profile_info, profileInfoFragment);
            transaction.commit();
        }

        // getTitleText is called during onCreate, so a subclass must be able to answer it this
        // early.
        setTitle(getTitleText());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /*
     * The Up button goes back like the Back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity returns itself.
     */
    @Override
    public Activity getActivity2() {
        return this;
    }
}
