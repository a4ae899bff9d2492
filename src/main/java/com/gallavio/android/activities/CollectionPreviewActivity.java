/*
 * Looks up the collection by the id extra in CollectionRegistry and closes at once when no source
 * is registered under it. Otherwise a CollectionPagerAdapter fills the pager, and a page change
 * listener keeps the screen title on the label of the selected item. The current page survives
 * recreation through the saved state, under the same key as the start position extra.
 * getPreviewFragment hands the base activity the adapter's fragment for the page on screen.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.browse.CollectionPagerAdapter;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.ui.itempreviewer.BasePreviewActivity;

/**
 * Previews the items of a collection read from the server, one page per item: the collection
 * comes in collectionIdExtra and the item to open first in collectionPositionExtra. Swiping goes
 * through the collection.
 */
public abstract class CollectionPreviewActivity extends BasePreviewActivity {

    public static final String collectionIdExtra = "EXTRA_COLLECTION_ID";
    public static final String collectionPositionExtra = "EXTRA_COLLECTION_POSITION";

    private ViewPager pager;
    private CollectionSource collection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the id is -1, and it is looked up like any other id.
        long collectionId = getIntent().getLongExtra(collectionIdExtra, -1);
        collection = CollectionRegistry.getSource(collectionId);
        // Returning here also skips the pager setup, so pager stays null; onSaveInstanceState and
        // getPreviewFragment check for that.
        if (collection == null) {
            finish();
            return;
        }

        pager = findViewById(R.id.pager);
        pager.setAdapter(new CollectionPagerAdapter(this, getSupportFragmentManager(), collection, collectionId));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showItemTitle(position);
            }
        });

        // A saved position wins over the intent's, so recreation keeps the page the user swiped
        // to; with neither, the first item (0) opens.
        int position = savedInstanceState != null
                ? savedInstanceState.getInt(collectionPositionExtra)
                : getIntent().getIntExtra(collectionPositionExtra, 0);
        // false jumps without the scroll animation. For position 0 the pager is already on that
        // page and reports no selection, so the title is set directly below.
        pager.setCurrentItem(position, false);
        showItemTitle(position);
    }

    private void showItemTitle(int position) {
        // Ignores positions outside the collection, e.g. a saved position 5 when the collection
        // has 3 items, and leaves the title as it was.
        if (position >= 0 && position < collection.getItemsCount()) {
            setTitle(collection.getItemLabel(position));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            outState.putInt(collectionPositionExtra, pager.getCurrentItem());
        }
    }

    @Override
    public Fragment getPreviewFragment() {
        // Null until onCreate has set up the pager; the cast relies on the adapter set there.
        if (pager == null || pager.getAdapter() == null) {
            return null;
        }
        return ((CollectionPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }
}
