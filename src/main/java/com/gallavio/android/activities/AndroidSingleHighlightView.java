package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

/**
 * The items of a highlight, a label the app made from a moment of the user's life. It cannot be
 * changed; its montage can be played.
 */
public class AndroidSingleHighlightView extends AndroidSourceFilteredView {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_play_montage_label_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_label_play_montage) {
            onPlayMontageAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
