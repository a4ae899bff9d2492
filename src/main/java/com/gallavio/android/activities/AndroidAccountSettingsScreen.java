/*
 * Hosts the account settings as two swipeable tabs, personal info and storage, whose fragments and
 * titles come from the inner pager adapter and whose tab strip is bound to the pager. The back key
 * and the toolbar home button both go through the screen controller, which either asks to confirm
 * discarding edits or lets the activity close. While resumed, the activity listens on the bus for
 * profile updates and turns each one into a localized profile-name update. A launcher can
 * preselect a tab through an intent extra, which onResume applies once and then strips. A quota
 * string survives recreation through the saved state.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;
import app.ui.account.AccountSettingsStorageFragment;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AccountEditPersonalInfoFragment;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ConnectionScreen;
import com.gallavio.ui.common.IntentBuilder;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import com.google.android.material.tabs.TabLayout;

/**
 * Implements the tab-change listener only so onTabChanged can hide the keyboard; selectTab calls
 * it directly with a null id.
 */
public class AndroidAccountSettingsScreen extends ScreenBasicFragmentActivity
        implements ConnectionScreen, ViewPager.OnPageChangeListener, BusSubscriber,
        TabHost.OnTabChangeListener {

    private MessageResolver stringProvider;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Set from onAttachFragment when a personal info fragment attaches, and replaced with a fresh
     * instance at the end of onCreate; isConnected reads it.
     */
    private AccountEditPersonalInfoFragment infoFragment;

    private AppInitializer appInitializer;
    private AccountSettingsScreenController accountController;
    private AccountTabsAdapter tabsAdapter;
    /**
     * Only written on restore and only read when saving, so it is carried across recreation
     * unchanged.
     */
    private String quotaText = null;

    public static TabSelectionBuilder createTabLauncher() {
        return TabSelectionBuilder.create(AndroidAccountSettingsScreen.class);
    }

    @Override
    public void onConnected() {
        // runOnUiThread runs this at once when already on the UI thread and posts it otherwise, so
        // the screen is left on the UI thread either way.
        runOnUiThread(() -> onBackPressed());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is handled here; the press still goes to super.
        // Returning true consumes the release, so the default back handling does not also run and
        // the controller decides between confirming a discard and closing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (accountController.isChangeDiscardable()) {
                accountController.confirmDiscardChanges();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void selectTab(int position) {
        viewPager.setCurrentItem(position);
        // Moving the pager does not hide the keyboard by itself, so onTabChanged is called with a
        // null id, which it ignores.
        onTabChanged(null);
    }

    public void showProfileUpdatedMessage() {
        AppLogger.debug("AndroidAccountSettingsScreen",
                "_______________-------------------------______________________________");
        // Passes the localized update text to the controller as the profile name.
        accountController.setProfileName(stringProvider.lookup("accountsettings_update_profile_message"));
    }

    @Override
    public boolean isConnected() {
        // Reports whether the personal info fragment is in editing mode, and false when no
        // fragment is known.
        if (infoFragment != null) {
            return infoFragment.isProfileInfoEditing();
        }
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AccountEditPersonalInfoFragment) {
            infoFragment = ((AccountEditPersonalInfoFragment) fragment);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actaccountsettings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Keeps the keyboard closed when the screen opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appInitializer = AppInitializer.getInstanceForContext(this);
        stringProvider = appInitializer.getLocalization();

        tabsAdapter = new AccountTabsAdapter(getSupportFragmentManager());

        viewPager = ((ViewPager) findViewById(R.id.view_pager));
        viewPager.setAdapter(tabsAdapter);


        tabLayout = ((TabLayout) findViewById(R.id.tablayout));
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager builds the tabs from the adapter, so the adapter must be set on the
        // pager first; tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(stringProvider.lookup("accountsettings_title"));

        accountController = new AccountSettingsScreenController(appInitializer.getController(), this);

        infoFragment = new AccountEditPersonalInfoFragment();

        if (savedInstanceState != null) {
            // getString returns null when the key was never saved, which matches the null check in
            // onSaveInstanceState.
            quotaText = savedInstanceState.getString("quota");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Same rule as the back key: discardable changes open a confirmation instead of
            // leaving the screen.
            if (accountController.isChangeDiscardable()) {
                accountController.confirmDiscardChanges();
            } else {
                onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so bus messages are handled only while the
        // screen is in the foreground.
        BusRegistry.unregister(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusRegistry.register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        Bundle params = getIntent().getExtras();
        // TABID must be a valid tab position, 0 or 1 with this adapter, since getTabAt returns
        // null otherwise. The key is removed and the extras replaced so a later resume does not
        // jump back to that tab.
        if (params != null && params.containsKey("TABID")) {
            TabLayout.Tab tab = tabLayout.getTabAt(params.getInt("TABID"));
            tab.select();
            params.remove("TABID");
            getIntent().replaceExtras(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (quotaText != null) {
            outState.putString("quota", quotaText);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Hides the soft keyboard from whichever view has focus; with no focused view there is
        // nothing to hide.
        View currentFocus = this.getCurrentFocus();
        if(currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * The page callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID;
    }

    /**
     * The profile message updates the title, so it is taken on the main thread.
     */
    @Override
    public boolean isMainThreadRequired() {
        return true;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Only profile updates are acted on, which is also the only type registered in onResume.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            showProfileUpdatedMessage();
        }
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Adds the TABID extra to the shared intent builder so a caller can choose the tab that
     * onResume selects.
     */
    public static class TabSelectionBuilder extends IntentBuilder {
        protected TabSelectionBuilder(@SuppressWarnings("rawtypes") Class activityClass) {
            super(activityClass);
        }

        public static TabSelectionBuilder create(@SuppressWarnings("rawtypes") Class activityClass) {
            return new TabSelectionBuilder(activityClass);
        }

        public TabSelectionBuilder setTabId(int tabId) {
            // Stored as an int under TABID, the key that onResume looks up and then removes.
            this.extras.putInt("TABID", tabId);
            return this;
        }
    }

    /**
     * Non-static so getPageTitle can use the activity's string provider.
     */
    public class AccountTabsAdapter extends FragmentPagerAdapter {

        public AccountTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment; FragmentPagerAdapter calls getItem only when the
            // fragment for that position is not already in the fragment manager.
            switch (position){
                case 0 : {
                    return new AccountEditPersonalInfoFragment();
                }
                case 1 : {
                    return new AccountSettingsStorageFragment();
                }
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0 : {
                    return stringProvider.lookup("personal_info_title_fragment");
                }
                case 1 : {
                    return stringProvider.lookup("storage_title_fragment");
                }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; the pager never asks for positions
            // at or above this count, so their default branches are not reached.
            return 2;
        }
    }

}
