package com.gallavio.ui.family;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.client.controller.Controller;

/**
 * The family hub on a screen of its own: the family pager (FamilySourcePagerView) with the tabs
 * of its sources, or the page that creates a family when the user has none.
 */
public class FamilyActivity extends ScreenBasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The pager finds its tabs by this id in the hosting screen.
        TabLayout tabs = new TabLayout(this);
        tabs.setId(R.id.tablayout);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.content_frame);
        root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager brings the pager back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FamilySourcePagerView.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_SCREEN;
    }
}
