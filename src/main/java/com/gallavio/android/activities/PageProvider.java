package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;

/**
 * Supplies the pages of a screen by key: the fragment of a page and its title.
 */
public interface PageProvider {

    /**
     * The title of the page, or null when it has none.
     */
    String getPageTitle(int pageKey);

    /**
     * The fragment of the page, or null when the key is unknown.
     */
    Fragment getPageFragment(int pageKey);
}
