package com.gallavio.android.permissions.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtils;

import app.state.StateFlags;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks and requests app permissions grouped by permission groups, handles rationales,
 * and emits analytics events when configured by the caller.
 *
 * This class works as a facade for all permissions giving support to {@code PermissionChecker} and
 * {@code PermissionRequester}.
 *
 * Received permission groups are internally mapped to their corresponding platform permissions via
 * the internal group-to-permissions map.
 *
 * You can receive the current status of the permission groups the app requests by querying:
 * {@code PermissionManager.getPermissionStatuses(context)}
 *
 */
public class PermissionManager {

    /***
     * Interface for easy use of Analytics events when needed
     */
    public interface PermissionEvents {
        /***
         * Event to be sent when the permissions has been granted
         * @return The event to be sent
         */
        Event grantedEvent();

        /***
         * Event to be sent when the user accepts the permissions dialog
         * @return The event to be sent
         */
        Event acceptEvent();

        /***
         * Event to be sent when the permissions dialog appears
         * @return the event to be sent
         */
        Event shownEvent();

        /***
         * Event to be sent when the user refuses permissions
         * and redirects to app settings
         * @return The event to be sent
         */
        Event settingsEvent();

        /***
         * Event to be sent when the user dismisses the permissions dialog
         * @return The event to be sent
         */
        Event dismissEvent();

        /***
         * Event to be sent when the dialog about not granted permissions is shown
         * @return the event to be sent
         */
        Event deniedEvent();
    }

    /**
     * Group name to the platform permissions it stands for. A group counts as granted only if
     * every permission listed here is granted.
     */
    private static final Map<String, String[]> permissionGroups;

    static {
        permissionGroups = new HashMap<>();
        permissionGroups.put(Manifest.permission_group.CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});


        permissionGroups.put(Manifest.permission_group.SMS,
                new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS});

        // API 29 added ACCESS_MEDIA_LOCATION, so on those versions storage also requires it before
        // it counts as granted.
        if (Build.VERSION.SDK_INT >= 29) {
            permissionGroups.put(Manifest.permission_group.STORAGE,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_MEDIA_LOCATION});
        } else {
            permissionGroups.put(Manifest.permission_group.STORAGE,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }

        permissionGroups.put(Manifest.permission_group.CALL_LOG,
                new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG});
    }

    /**
     * Verifies the grant status with each of the grouped permissions.
     */
    public static class PermissionChecker implements StateFlags {
        private final Context context;

        private PermissionChecker(Context context) {
            this.context = context;
        }

        /**
         * Creates a new instance of PermissionChecker.
         *
         * @param context the context used to check the permission list.
         * @return a new PermissionChecker instance.
         */
        public static PermissionChecker create(Context context) {
            return new PermissionChecker(context);
        }

        // True when the contacts group is granted
        @Override
        public boolean hasContactsPermission() {
            return hasPermissions(Manifest.permission_group.CONTACTS);
        }

        // True when the storage group is granted
        @Override
        public boolean hasStoragePermission() {
            return hasPermissions(Manifest.permission_group.STORAGE);
        }

        /**
         * Checks if the call log group is granted.
         *
         * @return true if call log permission is granted, false otherwise.
         */
        public boolean hasCallLogPermission() {
            return hasPermissions(Manifest.permission_group.CALL_LOG);
        }

        /**
         * Checks if the SMS permission group is granted.
         *
         * @return true if sms permission is granted, false otherwise.
         */
        public boolean hasSmsPermission() {
            return hasPermissions(Manifest.permission_group.SMS);
        }

        /**
         * Returns true only if all the requested groups are granted
         *
         * @param permissionGroups the list of permission groups to check.
         * @return true if all permissions are granted, false otherwise.
         */
        public boolean hasPermissions(String... permissionGroups) {
            for (String permission : expandGroups(permissionGroups)) {
                boolean isGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
                if (!isGranted) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Handles permission requests coming from the user, fires permission dialogs
     * and analytics events according to the user's response.
     */
    public static class PermissionRequester {
        private final Activity activity;
        private Runnable onGranted;
        private PermissionEvents events;

        private PermissionRequester(Activity activity) {
            this.activity = activity;
        }

        /**
         * Creates a new instance. Always use create to ensure the correct instance.
         *
         * @param activity the activity requesting the permissions, used for showing rationale dialogs and
         *                 managing analytics events.
         * @return A new PermissionRequester instance.
         */
        public static PermissionRequester create(Activity activity) {

            return new PermissionRequester(activity);
        }

        /**
         * Initiates a permission request for the specified groups, filtering out
         * any permissions that are already granted.
         *
         * @param permissionGroups the list of permission groups to request.
         * @return true if a request was initiated, false otherwise.
         */
        public boolean requestPermissions(String... permissionGroups) {
            // filterMissing keeps group names, not permissions; they are expanded to platform
            // permissions just below.
            String[] permissions = filterMissing(permissionGroups);
            // When nothing is missing, onGranted runs synchronously, yet false is returned because
            // no system dialog was shown.
            if (permissions.length == 0) {
                if (onGranted != null) {
                    onGranted.run();
                }
                return false;
            }

            ArrayList<String> androidPermissions = new ArrayList<>();
            for (String group : permissions) {
                if (PermissionManager.permissionGroups.containsKey(group)) {
                    androidPermissions.addAll(Arrays.asList(PermissionManager.permissionGroups.get(group)));
                }
            }

            if (!androidPermissions.isEmpty()) {
                AppLogger.info(
                        "Permissions",
                        () -> String.format("Request permissions for (%s) from activity %s",
                                StringUtils.join(androidPermissions, ", "),
                                this.activity.getLocalClassName())
                );

                // Request code 0 is used for every group, so the result callback cannot tell
                // requests apart by code.
                ActivityCompat.requestPermissions(
                        activity,
                        androidPermissions.toArray(new String[androidPermissions.size()]),
                        0);
                return true;
            }

            // Reached when the only missing groups are absent from the map. Because hasPermissions
            // treats such groups as granted, filterMissing normally never returns them.
            return false;
        }

        /**
         * Initiates the request for SMS permissions.
         *
         * @return true if the request was initiated, false otherwise.
         */
        public boolean requestSmsPermission() {
            return requestPermissions(Manifest.permission_group.SMS);
        }

        /**
         * Initiates the request for Storage permissions.
         *
         * @return true if the request was initiated, false otherwise.
         */
        public boolean requestStoragePermission() {
            return requestPermissions(Manifest.permission_group.STORAGE);
        }

        /**
         * Assigns the analytics events to be fired by the permission flows.
         *
         * @param events the permission analytics events to emit.
         * @return the current PermissionRequester instance.
         */
        public PermissionRequester withEvents(PermissionEvents events) {
            this.events = events;
            return this;
        }

        /**
         * Shows a rationale dialog for denied groups and, if the user agrees, issues the actual
         * permission request for the provided groups.
         *
         * @param groups the list of permission groups to request after rationale approval.
         * @return true if a request either was shown or initiated, false otherwise.
         */
        public boolean requestWithRationale(String... groups) {
            String[] missing = filterMissing(groups);
            if (missing.length == 0) {
                if (onGranted != null) {
                    onGranted.run();
                }
                return false;
            }

            // The system request is deferred until the user accepts the rationale. If the
            // rationale is accepted, onGranted is not run here; granting is handled by the later
            // request's result.
            PermissionRationaleDialog.create(activity)
                    .withEvents(events)
                    .showRationaleDialog(
                            missing,
                            () -> requestPermissions(missing)
                    );

            return true;
        }

        /**
         * Returns true if the requested permission wasn't granted.
         * It will display the popup warning and fire the corresponding analytics events
         * when needed.
         *
         * @param permissions the list of permission groups to be checked.
         */
        public boolean checkAndWarn(String... permissions) {
            if (hasAllPermissions(permissions)) {
                if (events != null) {
                    AnalyticsRegistry.monitor.logEvent(events.grantedEvent());
                }
                return false;
            }

            AppLogger.info("Permissions", () -> "One of the following permissions groups are not" +
                    " granted. Going to show the warning popup: " + StringUtils.join(Arrays.asList(permissions), ", ")
            );
            // The plural text is chosen by how many groups were passed, not how many are actually
            // denied.
            showRationale(permissions.length > 1);
            return true;
        }

        /**
         * Assigns the lambda function to be executed when permissions are granted.
         *
         * @param onGranted the runnable to execute when permissions are granted.
         * @return the current PermissionRequester instance.
         */
        public PermissionRequester withOnGranted(Runnable onGranted) {
            this.onGranted = onGranted;
            return this;
        }

        /**
         * Initiates the request for call log permissions.
         *
         * @return true if the request was initiated, false otherwise.
         */
        public boolean requestCallLogPermission() {
            return requestPermissions(Manifest.permission_group.CALL_LOG);
        }

        /**
         * Shows a dialog about the not granted permission and goes to the
         * application settings to let the user manually allow them.
         *
         * @param showMultiple messages strings change according to the permissions type.
         *                     True to show the message for multiple permissions.
         *                     False to show the message for a single permission.
         */
        public void showRationale(boolean showMultiple) {
            PermissionRationaleDialog.create(activity)
                    .withEvents(this.events)
                    .showNotGrantedDialog(showMultiple);
        }

        /**
         * Initiates the request for contacts permissions.
         *
         * @return true if the request was initiated, false otherwise.
         */
        public boolean requestContactsPermission() {
            return requestPermissions(Manifest.permission_group.CONTACTS);
        }

        /**
         * Filter the requested permissions, only keeping the ones not granted.
         *
         * @param groups the list of permission groups to filter.
         * @return a list containing only the permissions that are not granted.
         */
        private String[] filterMissing(String... groups) {
            ArrayList<String> missing = new ArrayList<>();
            for (String group : groups) {
                // A fresh checker is created per group, so each group is judged on its own rather
                // than all or nothing.
                if (!PermissionChecker.create(this.activity).hasPermissions(group)) {
                    missing.add(group);
                }
            }
            return missing.toArray(new String[missing.size()]);
        }

        /**
         * Return true if all requested permissions are granted
         *
         * @param groups the list of permission groups to check for being all granted.
         * @return true if all permissions are granted, false otherwise.
         */
        private boolean hasAllPermissions(String... groups) {
            return PermissionChecker.create(this.activity).hasPermissions(groups);
        }
    }

    /**
     * Expands permission group symbolic names into the applicable android permission strings
     * using the internal group-to-permissions mapping.
     *
     * @param permissionsOrGroups the permission group names to expand; unknown entries are skipped.
     * @return an array containing the fully expanded collection of Android permission strings.
     */
    private static String[] expandGroups(String... permissionsOrGroups) {
        // Entries not in the map are dropped without notice, so raw platform permission names
        // passed here are ignored.
        ArrayList<String> expanded = new ArrayList<>();
        for (String entry : permissionsOrGroups) {
            if (permissionGroups.containsKey(entry)) {
                expanded.addAll(Arrays.asList(permissionGroups.get(entry)));
            }
        }
        return expanded.toArray(new String[expanded.size()]);
    }

    /**
     * Returns the permission groups the app requests in its manifest and their
     * grant states.
     *
     * @param context the context used to inspect package info and check grant states.
     * @return a list of Pair(name, status), where name is the permission group string and the
     * status is its corresponding state (granted or not granted).
     */
    public static List<Pair<String, Boolean>> getPermissionStatuses(Context context) {
        // Builds a blocking list over the map keys. The order follows the HashMap, so it is not
        // stable.
        return Observable.fromIterable(permissionGroups.keySet())
                .filter(group -> isGroupRequested(group, context))
                .map(group -> new Pair<>(
                        group,
                        PermissionChecker.create(context).hasPermissions(group)
                ))
                .toList()
                .blockingGet();
    }

    /**
     * Checks whether all the permissions of the provided group are requested by the package
     * manifest. Returns true as well when the package info can't be read.
     *
     * @param group the permission group to be checked.
     * @param context the context to be used to query package info.
     * @return true if the group is requested by the app, false otherwise.
     */
    private static boolean isGroupRequested(String group, Context context) {
        // Unknown or unreadable package info counts as requested, so a group is only hidden when
        // the manifest provably lacks one of its permissions.
        try {
            String[] requestedPermissions = permissionGroups.get(group);
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo == null || packageInfo.requestedPermissions == null) {
                return true;
            }
            List<String> declaredRequestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
            // The whole group must be declared; declaring just READ_CONTACTS, for example, leaves
            // contacts out.
            return declaredRequestedPermissions.containsAll(Arrays.asList(requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
