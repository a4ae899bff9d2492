/*
 * Tab layout that can draw its tab labels in a custom font. When the customization settings enable
 * it, customFont.ttf is loaded from assets once at construction. The typeface is then set on the
 * TextViews inside every tab view after addTab and after setupWithViewPager, since both calls can
 * create tab views. Tab views are found as the children of the layout's first child.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.AndroidCustomization;

import com.google.android.material.tabs.TabLayout;

public class CustomFontTabLayout extends TabLayout {

    /**
     * Stays null when the custom font is disabled, and applyFontToTab then returns without
     * changing anything.
     */
    private Typeface customTypeface;

    public CustomFontTabLayout(Context context) {
        super(context);
        loadCustomFont();
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomFont();
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadCustomFont();
    }

    private void loadCustomFont() {
        AndroidCustomization customization = new AndroidCustomization(getContext());
        if (customization.isCustomFontEnabled()) {
            customTypeface = Typeface.createFromAsset(getContext().getAssets(), "customFont.ttf");
        }
    }

    @Override
    public void addTab(TabLayout.Tab tab) {
        super.addTab(tab);
        // Restyles every tab, not just the one added, so each addTab walks the whole tab strip.
        applyFontToTabs();
    }

    public void applyFontToTabs() {
        // Assumes the first child is a ViewGroup with one child per tab; any other structure
        // throws ClassCastException.
        ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
        for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
            applyFontToTab(slidingTabStrip, i);
        }
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        applyFontToTabs();
    }

    private void applyFontToTab(ViewGroup slidingTabStrip, int position) {
        // No custom font loaded, so tabs keep their theme typeface.
        if (customTypeface == null) return;

        // Each tab view is assumed to be a ViewGroup.
        ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(position);
        int childCount = tab.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = tab.getChildAt(i);
            // Only direct TextView children are styled; text nested deeper inside a tab is not
            // reached.
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(customTypeface, Typeface.NORMAL);
            }
        }
    }
}
