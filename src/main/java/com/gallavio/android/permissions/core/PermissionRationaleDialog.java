package com.gallavio.android.permissions.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.adapters.PermissionAdapter;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides explanatory UI and flows when a permission is required. It shows a rationale before
 * requesting permissions and handles the case in which the permission was denied by the user.
 */
public class PermissionRationaleDialog {
    // The activity on which the dialog will be shown
    private final Activity activity;

    private final MessageResolver localization;

    private PermissionManager.PermissionEvents events;
    /**
     * Only groups present in both icon and key maps get a row in the rationale list; call log has
     * neither, so it is never listed.
     */
    private static final Map<String, Integer> permissionIcons ;

    static {
        permissionIcons = new HashMap<>();
        permissionIcons.put(Manifest.permission_group.STORAGE, R.drawable.ic_files_dark_icon);
        permissionIcons.put(Manifest.permission_group.CONTACTS, R.drawable.ic_contact_dark_icon);
        permissionIcons.put(Manifest.permission_group.SMS, R.drawable.ic_message_dark_icon);

    }

    private static final Map<String, String> permissionKeys;

    static {
        permissionKeys = new HashMap<>();
        permissionKeys.put(Manifest.permission_group.STORAGE, "storage");
        permissionKeys.put(Manifest.permission_group.CONTACTS, "contacts");
        permissionKeys.put(Manifest.permission_group.SMS, "sms");
    }

    private PermissionRationaleDialog(Activity activity) {
        this.activity = activity;
        // Strings are resolved with the application context, independent of the activity
        // lifecycle.
        this.localization = new AndroidLocalization(activity.getApplicationContext());
    }

    /**
     * Creates a new instance of PermissionRationaleDialog using the specified activity.
     *
     * @param activity the activity from which dialogs will be displayed and lifecycle actions executed.
     * @return a new PermissionRationaleDialog instance.
     */
    public static PermissionRationaleDialog create(Activity activity) {
        return new PermissionRationaleDialog(activity);
    }

    /**
     * Finishes the current activity right after launching settings, so the user returns to the app
     * without landing on the screen that was denied.
     */
    private void openAppSettings() {
        Intent appSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())
        );
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(appSettingsIntent);
        activity.finish();
    }

    private void closeActivity() {
        activity.finish();
    }

    /**
     * Assigns the given analytics events to be fired when showing the
     * permissions rationale dialog or taking actions.
     *
     * @param events the permission analytics events to emit.
     * @return the current PermissionRationaleDialog instance.
     */
    public PermissionRationaleDialog withEvents(PermissionManager.PermissionEvents events) {
        this.events = events;
        return this;
    }

    /**
     * Shows a dialog explaining why the given permissions are needed and which data will be
     * used by the app. If the user accepts, the given action is run.
     *
     * @param permissions the list of permission groups to list in the dialog.
     * @param onGranted the action to run when the user accepts the dialog
     */
    public void showRationaleDialog(String[] permissions, Runnable onGranted) {
        String disclaimer = localization.lookup("permissions_dialog_disclaimer");
        // The disclaimer text carries a ${APP_NAME} placeholder that is filled with the localized
        // app name.
        disclaimer = StringUtils.replaceAllOccurrences(disclaimer, "${APP_NAME}", localization.lookup("app_name"));

        DialogManager dialogManager = PlatformLocator.getDialogManager();

        DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();
        params.title = localization.lookup("permissions_dialog_title");
        params.message = disclaimer;
        params.positiveButton = localization.lookup("permissions_dialog_ok");
        // The requested action runs before the accept event is tracked, so a throwing action means
        // the event is not tracked.
        params.positiveAction = () -> {
            onGranted.run();
            if (events != null) {
                AnalyticsRegistry.monitor.logEvent(events.acceptEvent());
            }
        };
        // Not cancelable: the user must press the single button to leave, which always triggers
        // the request.
        params.cancelable = false;
        params.layoutResId = R.layout.custom_permission_dialog_layout;
        // List-building failures are logged only; the dialog still shows with its text and button.
        params.viewInitializer = (dialogView) -> {
            try {
                ListView listView = dialogView.findViewById(R.id.permissions_list);
                List<PermissionAdapter.Permission> permissionList = buildPermissionItems(permissions);
                PermissionAdapter adapter = new PermissionAdapter(permissionList);
                listView.setAdapter(adapter);
            } catch (Exception e) {
                AppLogger.error("PermissionsDisclaimer", () -> "Error setting the permission custom dialog", e);
            }
        };

        // The activity is cast to ScreenContext, so callers must pass an activity that implements
        // it or this throws.
        dialogManager.showAlertDialog((ScreenContext) activity, params);

        // The shown event is tracked right after the show call, not when the dialog becomes
        // visible.
        if (events != null) {
            AnalyticsRegistry.monitor.logEvent(events.shownEvent());
        }
    }

    /**
     * Displays a dialog informing the user that a permission was denied and offering
     * to open application settings to grant it manually.
     *
     * @param showMultiple determines whether the denied permissions are plural or not.
     */
    public void showNotGrantedDialog(boolean showMultiple) {
        DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();
        params.message = showMultiple ?
                localization.lookup("permissions_not_granted_multiple") :
                localization.lookup("permissions_not_granted");
        params.positiveButton = localization.lookup("permissions_dialog_denied_go_to_settings");
        params.positiveAction = () -> {
            openAppSettings();
            if (events != null) {
                AnalyticsRegistry.monitor.logEvent(events.settingsEvent());
            }
        };
        // Declining closes the calling activity; the flow treats the missing permission as
        // blocking that screen.
        params.negativeButton = localization.lookup("permissions_dialog_denied_no");
        params.negativeAction = () -> {
            closeActivity();
            if (events != null) {
                AnalyticsRegistry.monitor.logEvent(events.dismissEvent());
            }
        };
        params.cancelable = false;

        DialogManager dialogManager = PlatformLocator.getDialogManager();
        dialogManager.showAlertDialog((ScreenContext) activity, params);

        if (events != null) {
            AnalyticsRegistry.monitor.logEvent(events.deniedEvent());
        }
    }

    /**
     * Builds a list of {@link PermissionAdapter.Permission} UI items for each valid group requested.
     *
     * @param groups the list of permission groups to build the displayable items for.
     * @return a list containing the built permission items.
     */
    private List<PermissionAdapter.Permission> buildPermissionItems(String[] groups) {
        List<PermissionAdapter.Permission> permissions = new ArrayList<>();
        for (String group : groups) {
            if (permissionIcons.containsKey(group) && permissionKeys.containsKey(group)) {
                int icon = permissionIcons.get(group);
                String permissionKey = permissionKeys.get(group);
                // Name and description are looked up with the group's key, such as "storage"
                // paired with "permission_name".
                String name = localization.getMessageWithDetail("permission_name", permissionKey);
                String description = localization.getMessageWithDetail("permission_description", permissionKey);

                permissions.add(new PermissionAdapter.Permission(icon, name, description));
            }
        }
        return permissions;
    }
}
