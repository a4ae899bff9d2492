package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;

import com.gallavio.client.controller.AbstractThumbnailsGridManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourcePagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * The pages of a source (REFRESHABLE_PLUGIN_ID_PARAM) side by side: all the items, the labels,
 * the artists ... as the source's pager controller lists them. The tabs of the hosting screen
 * follow the pages.
 */
public class SourcePagerFragment extends BaseFragment {

    protected AbstractThumbnailsGridManager pagerController;
    protected ViewPager viewPager;

    /**
     * The controller that lists the pages of the source.
     */
    protected AbstractThumbnailsGridManager createPresenter(SourceContext sourceContext, Controller controller) {
        return new SourcePagerAdapter(sourceContext, controller);
    }

    /**
     * Whether the user may swipe from page to page.
     */
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        int sourceId = getArguments() != null ? getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048) : 2048;
        pagerController = createPresenter(controller.getContentStore().getSourceById(sourceId), controller);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frasourcepager, container, false);
        viewPager = root.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        // Swiping is turned off by consuming the touches meant for the pager.
        viewPager.setOnTouchListener((v, event) -> !isPagingEnabled() && event.getAction() == MotionEvent.ACTION_MOVE);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout tabs = findTabs();
        if (tabs != null) {
            tabs.setupWithViewPager(viewPager);
        }
    }

    private TabLayout findTabs() {
        return getActivity() != null ? (TabLayout) getActivity().findViewById(R.id.tablayout) : null;
    }

    /**
     * Shows the tabs of the hosting screen.
     */
    protected void showTabs() {
        TabLayout tabs = findTabs();
        if (tabs != null) {
            tabs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the tabs of the hosting screen.
     */
    protected void hideTabs() {
        TabLayout tabs = findTabs();
        if (tabs != null) {
            tabs.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the number of columns of the grid pages.
     */
    public void setColumnCount(int columnCount) {
        for (int i = 0; i < pagerController.getSelectedCount(); i++) {
            Object page = pagerController.getGridView(i);
            if (page instanceof ThumbnailsGridFragment && columnCount > 0) {
                ((ThumbnailsGridFragment) page).setColumnCountAndAnimate(columnCount);
            }
        }
    }

    private class PagesAdapter extends FragmentStatePagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Object page = pagerController.getItemAt(position);
            pagerController.setItem(position, page);
            return (Fragment) page;
        }

        @Override
        public int getCount() {
            // The number of pages of the source (its getSize is the number of items of the first).
            return pagerController.getSelectedCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagerController.getItemName(position);
        }
    }
}
