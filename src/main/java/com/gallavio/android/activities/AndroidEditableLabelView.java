/*
 * Fills the menu of a label view through LabelsMenuProvider and turns each chosen item into an
 * action on the label. Most items go to the LabelActions from getLabelActions; montage playback is
 * run by the view itself, and the members item opens the members screen. The label field comes
 * from the superclass.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActions;

import java.util.HashMap;
import java.util.Map;

/**
 * The items of a label the user can change: its menu adds items, sets the cover, renames,
 * shares, plays the montage or deletes the label, as the label's type and origin allow.
 */
public class AndroidEditableLabelView extends AndroidSourceFilteredView {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The provider adds the label items for the current label before the superclass handles
        // the menu, and the superclass's answer decides whether it is shown.
        new LabelsMenuProvider(this, label, getLabelActions(), true).populateMenu(menu, label);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no label loaded, every item goes to the superclass, so none of the label actions
        // below is ever called with a null label.
        if (label == null) {
            return super.onOptionsItemSelected(item);
        }
        LabelActions actions = getLabelActions();
        switch (item.getItemId()) {
            case R.id.menu_label_addto:
                actions.addToLabel(label);
                return true;
            case R.id.menu_label_play_montage:
                onPlayMontageAction();
                return true;
            case R.id.menu_label_get_link:
                actions.getLink(label);
                return true;
            case R.id.menu_label_setcover:
                actions.setCover(label);
                return true;
            // Renaming goes through openLabel on the actions; there is no separate rename call
            // here.
            case R.id.menu_label_rename:
                actions.openLabel(label);
                return true;
            case R.id.menu_label_remove_share:
                actions.removeShare(label);
                return true;
            case R.id.menu_label_delete:
                actions.deleteLabel(label);
                return true;
            case R.id.menu_label_view_members:
                // The label id goes under EXTRA_LABEL_ID, the key AndroidLabelMembersScreen reads
                // back with getLongExtra.
                Map<String, Object> extras = new HashMap<String, Object>();
                extras.put("EXTRA_LABEL_ID", label.getId());
                Controller.getInstance().getUiState().showScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, extras);
                return true;
            // Items outside this switch, such as those the superclass adds, fall through to it.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
