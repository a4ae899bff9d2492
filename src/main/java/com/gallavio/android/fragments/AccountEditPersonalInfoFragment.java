/*
 * Hosts the account screen for editing personal info. It places a profile-picture child and an
 * editable-properties child into two containers, and relays activity results and menu visibility
 * to both. It also offers a logout menu item. Logout goes through a yes/no question, and only the
 * yes path logs out, posts a cast-disconnect message on the event bus and sends the account-change
 * broadcast. The child fields are set in onCreateView, so onActivityResult, which uses them
 * unchecked, relies on the view having been created first.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.bus.EventBus;

public class AccountEditPersonalInfoFragment extends BaseFragment {
    /**
     * Set in onCreateView, either newly created or found again by container id; null before that,
     * which setMenuVisibility and isProfileInfoEditing check for.
     */
    private ChooseProfilePictureFragment pictureFragment;
    private EditPersonalInfoFragment infoFragment;


    /**
     * Notifies receivers registered for this action that the signed-in account changed; it is sent
     * only from the confirmed logout path.
     */
    private void sendAccountChangeBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        getAppCompatActivity().sendBroadcast(intent);
    }

    private void showLogoutDialog() {
        // The dialog text is looked up by key in the core services.
        String dialogMessage = Controller.getInstance().getCoreServices().lookup("dialog_logout");
        // Order in the yes action: leave to the logout screen, drop any cast connection, then
        // announce the account change.
        Runnable yes = () -> {
            Controller.getInstance().getIpHandler().logoutToScreen();
            EventBus.getInstance().post(new Cast.DisconnectCastMessage());

            sendAccountChangeBroadcast();
        };

        // The no action is empty, so cancelling leaves the session untouched.
        Controller.getInstance().getUiState()
                .askYesNoQuestion((ScreenContext) getAppCompatActivity(), dialogMessage, yes,
                        () -> {}, 0L);

    }

    /**
     * False while the info child does not exist yet; otherwise asks it whether one of its editable
     * fields has focus.
     */
    public boolean isProfileInfoEditing() {
        return infoFragment != null && infoFragment.isEditing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to both children; each checks its own request code. After a
        // recreation both fields are looked up again from the child fragment manager.
        pictureFragment.onActivityResult(requestCode, resultCode, data);
        infoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items from both menu resources are added to the same menu.
        inflater.inflate(R.menu.menu_account_personal_info, menu);
        inflater.inflate(R.menu.menu_account_edit_personal_info, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraaccounteditpersonalinfo, container, false);

        // A null bundle means a first creation, so both children are made and committed in one
        // transaction; otherwise the fragment manager has restored them and they are only looked
        // up.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            pictureFragment = new ChooseProfilePictureFragment();
            infoFragment = new EditPersonalInfoFragment();
            transaction.replace(R.id.fragment_edit_profile_picture, pictureFragment);
            transaction.replace(R.id.fragment_edit_profile_info, infoFragment);
            transaction.commit();
        } else {
            pictureFragment = (ChooseProfilePictureFragment) getChildFragmentManager()
                    .findFragmentById(R.id.fragment_edit_profile_picture);
            infoFragment = (EditPersonalInfoFragment) getChildFragmentManager()
                    .findFragmentById(R.id.fragment_edit_profile_info);
        }

        // The cast relies on the layout's root element being a ScrollView.
        final ScrollView scroller = (ScrollView) view;
        // when we show for the first time the content we need to scroll to the top
        // in order to have the top of the content visible
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scroller.fullScroll(ScrollView.FOCUS_UP);
                        // Removing the listener after its first run makes the scroll to the top
                        // happen once, not on every later layout pass.
                        scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so that other handlers get a chance to process them.
        if (item.getItemId() != R.id.menu_account_profile_logout) {
            return false;
        }
        // The logout event is logged when the item is tapped, before the dialog and regardless of
        // its answer.
        AnalyticsRegistry.monitor.logEvent(Event.LOGOUT_FROM_USER);

        showLogoutDialog();
        return true;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Children are told too; otherwise their menu items would keep their own visibility while
        // this page is hidden.
        super.setMenuVisibility(visible);
        if (pictureFragment != null) {
            pictureFragment.setMenuVisibility(visible);
        }
        if (infoFragment != null) {
            infoFragment.setMenuVisibility(visible);
        }
    }
}
