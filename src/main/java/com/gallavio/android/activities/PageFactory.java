package com.gallavio.android.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Puts the page of a provider in a screen: the page's fragment fills the screen and its title
 * becomes the screen's title. A page already shown, for example after the screen was recreated,
 * is reused.
 */
public final class PageFactory {

    private PageFactory() {
    }

    /**
     * Shows the page of the key and returns its fragment, or null when the provider has none.
     */
    public static Object createPage(int pageKey, PageProvider provider, FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "page_" + pageKey;
        Fragment page = fragmentManager.findFragmentByTag(tag);
        if (page == null) {
            page = provider.getPageFragment(pageKey);
            if (page == null) {
                return null;
            }
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, page, tag)
                    .commitNow();
        }

        String title = provider.getPageTitle(pageKey);
        if (title != null) {
            activity.setTitle(title);
        }
        return page;
    }
}
