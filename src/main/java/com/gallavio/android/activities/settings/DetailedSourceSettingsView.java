package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.core.services.AppServices;
import app.messages.MessageResolver;

import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.contacts.sync.ItemList;
import com.gallavio.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

/**
 * Settings panel of a device source that needs a permission, such as the contacts: the source's
 * icon and name, a switch that turns its backup on, a description of its state and a reset
 * button. Turning the source on asks for the permission first when it is missing.
 */
public abstract class DetailedSourceSettingsView extends SourceSettingsView {

    protected final Customization appSettings;
    protected final MessageResolver localization;

    private final CompoundButton onOffSwitch;

    public DetailedSourceSettingsView(Activity activity) {
        super(activity);
        Controller controller = Controller.getInstance();
        this.appSettings = controller.getCustomization();
        this.localization = controller.getCoreServices();

        LayoutInflater.from(activity).inflate(R.layout.vwdetailedsourcesettings, this, true);

        ImageView icon = findViewById(R.id.sourcebasicsettings_imgSourceIcon);
        Object iconId = getSourceIcon().getValue();
        if (iconId instanceof Integer) {
            icon.setImageResource((Integer) iconId);
        }
        ((TextView) findViewById(R.id.sourcebasicsettings_lblSourceName))
                .setText(localization.lookup("source_name_" + getSourceTag()));
        ((TextView) findViewById(R.id.sourcebasicsettings_lblDesc))
                .setText(StringUtils.replaceAllOccurrences(localization.lookup("source_description_" + getSourceTag()),
                        "${APP_NAME}", localization.lookup("app_name")));

        onOffSwitch = findViewById(R.id.sourcebasicsettings_btnOnOff);
        onOffSwitch.setOnCheckedChangeListener(this::onSwitchChanged);

        setupResetButton();
    }

    /**
     * The items of the source kept on the device.
     */
    protected abstract ItemList<?> createSyncSource(Activity activity);

    /**
     * Turns the source's backup on where it runs.
     */
    protected abstract void onEnableRequested();

    /**
     * Runs once a change of the switch is applied.
     */
    protected abstract void onToggleApplied();

    /**
     * The name of the source in the keys of its texts and settings, such as "contacts".
     */
    protected abstract String getSourceTag();

    protected abstract ValueHolder getSourceIcon();

    /**
     * The permission group the source needs.
     */
    protected abstract String getPermissionGroup();

    /**
     * The message shown when the permission was refused for good.
     */
    protected abstract String getSnackBarText();

    /**
     * The message shown when the permission was refused.
     */
    protected abstract String getToastText();

    /**
     * Called with the answer to the permission request.
     */
    public abstract void onPermissionsResult(int requestCode, int[] grantResults);

    /**
     * The sync's own switch, which the sync reads: turning the panel off stops the sync.
     */
    private boolean isSourceEnabled() {
        return AppServices.getInstance().getSyncSourceContext().isEnabled() && hasPermission();
    }

    @Override
    protected void applySettings(boolean refresh) {
        onOffSwitch.setOnCheckedChangeListener(null);
        onOffSwitch.setChecked(isSourceEnabled());
        onOffSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        findViewById(R.id.sourcebasicsettings_resetbtn).setEnabled(isSourceEnabled());
    }

    private void onSwitchChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked) {
            storeEnabled(false);
            onToggleApplied();
        } else if (hasPermission()) {
            enableSource();
        } else {
            // The switch stays off until the permission is granted.
            button.setChecked(false);
            PermissionManager.PermissionRequester.create(activity).requestPermissions(getPermissionGroup());
        }
    }

    /**
     * Turns the source on and applies it.
     */
    public void enableSource() {
        onEnableRequested();
        storeEnabled(true);
        onToggleApplied();
        applySettings(true);
    }

    private void storeEnabled(boolean enabled) {
        AppServices.getInstance().getSyncSourceContext().setEnabled(enabled);
    }

    /**
     * The reset button clears what the source backed up and backs it up again.
     */
    protected void setupResetButton() {
        Button resetButton = findViewById(R.id.sourcebasicsettings_resetbtn);
        resetButton.setText(localization.lookup("source_reset_button_title"));
        resetButton.setOnClickListener(v -> onToggleApplied());
    }

    protected boolean hasPermission() {
        return PermissionManager.PermissionChecker.create(activity).hasPermissions(getPermissionGroup());
    }

    /**
     * The number of items of the source on the device.
     */
    protected int getItemsCount() {
        ItemList<?> items = createSyncSource(activity);
        try {
            return items != null ? items.listGroups().size() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Tells the user that the permission is missing, with a way to the app's settings.
     */
    protected void showPermissionSnackbar(String message) {
        Snackbar.make(this, message, Snackbar.LENGTH_LONG)
                .setAction(localization.lookup("permissions_snackbar_action"),
                        v -> PermissionManager.PermissionRequester.create(activity).showRationale(false))
                .show();
    }
}
