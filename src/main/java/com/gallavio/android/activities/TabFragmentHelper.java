package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bd.com.robi.mydrive.R;

/**
 * Shows the tabs of the main screen in its content frame. The tab shown is attached and the one
 * left is detached, so every tab keeps its state while another one is shown.
 */
public final class TabFragmentHelper {

    private TabFragmentHelper() {
    }

    public static Fragment findByTag(FragmentActivity activity, String tag) {
        return tag != null ? activity.getSupportFragmentManager().findFragmentByTag(tag) : null;
    }

    /**
     * Shows the tab at the index in place of the current one, creating its fragment the first
     * time. With allowStateLoss the change is made even after the screen saved its state.
     */
    public static Fragment showTab(MainScreenTabs tabs, FragmentActivity activity, Fragment current,
                                   int screenIndex, boolean allowStateLoss) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = tabs.getWidgetTag(screenIndex);
        Fragment tab = fragmentManager.findFragmentByTag(tag);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (current != null && current != tab && current.isAdded()) {
            transaction.detach(current);
        }
        if (tab == null) {
            tab = tabs.createWidgetFragment(screenIndex);
            transaction.add(R.id.common_fragmentcontainer, tab, tag);
        } else if (tab.isDetached()) {
            transaction.attach(tab);
        }
        if (allowStateLoss) {
            transaction.commitNowAllowingStateLoss();
        } else {
            transaction.commitNow();
        }
        return tab;
    }

    public static void detach(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
    }

    public static void remove(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }
}
