package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Label;

/**
 * The photos of a person the app recognised. The menu names the person, which renames the face
 * label.
 */
public class AndroidFaceLabelView extends AndroidSourceFilteredView {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_label_rename, Menu.NONE,
                appInitializer.getCoreServices().lookup("label_view_menu_rename"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_label_rename && label != null) {
            openLabel(label);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the person's name.
     */
    @Override
    public void openLabel(Label label) {
        LabelActionsHandler.editFaceLabelName(this, label, source);
    }
}
