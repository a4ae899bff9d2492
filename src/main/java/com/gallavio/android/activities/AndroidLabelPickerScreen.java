/*
 * Shows the labels page in picker mode and returns the user's choice to the caller. onCreate gives
 * LabelsFragment the source id, the picker flag, the default and shared origins and an optional
 * excluded label. onLabelSelected, the LabelListener callback, returns a picked label; the create
 * action in the menu opens an input dialog instead. Both paths build the result with createResult,
 * so the caller's own extras come back next to the choice, and then finish.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.LabelListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.StringUtils;

/**
 * Asks in which album items go: the user picks one of the albums of the source, or names a new
 * one. The screen gives back the picked label in RESULT_LABEL_SELECTED, or the new name in
 * RESULT_CREATE_NEW_LABEL, together with the source and the items it was started with.
 */
public class AndroidLabelPickerScreen extends ScreenBasicFragmentActivity implements LabelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUpButton();
        setTitle(Controller.getInstance().getCoreServices().lookup("label_picker_title"));

        // The page is added only on a first start, because after recreation the fragment manager
        // restores it and adding it again would stack a second page.
        if (savedInstanceState == null) {
            // Without extras an empty bundle is read, so every lookup below falls back to its
            // default.
            Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Bundle arguments = new Bundle();
            // The source id defaults to 2048 when the caller gives none.
            arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048));
            arguments.putBoolean("EXTRA_IS_LABEL_PICKER", true);
            arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                    new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
            // The excluded label is passed on only when the caller set it, so the page gets no key
            // rather than the default 0.
            if (extras.containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
                arguments.putLong("EXTRA_EXCLUDED_LABEL_ID", extras.getLong("EXTRA_EXCLUDED_LABEL_ID"));
            }
            LabelsFragment labelsFragment = new LabelsFragment();
            labelsFragment.setArguments(arguments);
            replaceFragment(android.R.id.content, labelsFragment);
        }
    }

    @Override
    public void onLabelSelected(Label selectedTag) {
        Intent result = createResult();
        result.putExtra("RESULT_LABEL_SELECTED", selectedTag);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The result carries back what the screen was started with.
     */
    private Intent createResult() {
        Intent result = new Intent();
        // Started without extras, the result holds only the choice.
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        return result;
    }

    private void askNewLabelName() {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // The dialog is prefilled with PARAM_DEFAULT_ALBUM_NAME, which is null when the caller did
        // not set it.
        PlatformLocator.getDialogManager().showInputDialog(
                (ScreenContext) this,
                strings.lookup("label_picker_new_label_title"),
                getIntent().getStringExtra("PARAM_DEFAULT_ALBUM_NAME"),
                false,
                strings.lookup("dialog_ok"),
                name -> {
                    String trimmedName = name.trim();
                    // A name that trims to nothing sets no result and keeps the screen open; for
                    // example "   " trims to "" and is ignored.
                    if (StringUtils.isNotBlank(trimmedName)) {
                        Intent result = createResult();
                        result.putExtra("RESULT_CREATE_NEW_LABEL", trimmedName);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                },
                strings.lookup("dialog_cancel"),
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menuid_label_create, Menu.NONE,
                Controller.getInstance().getCoreServices().lookup("label_picker_new_label"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the tap; any other item goes to the base class.
        if (item.getItemId() == R.id.menuid_label_create) {
            askNewLabelName();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_PICKER_SCREEN_ID;
    }
}
