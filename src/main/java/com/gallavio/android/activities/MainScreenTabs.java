package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

/**
 * The tabs of the main screen: each tab's fragment, built on first use, and the tag it is kept
 * under.
 */
public interface MainScreenTabs {

    Fragment createWidgetFragment(int screenIndex);

    String getWidgetTag(int screenIndex);
}
