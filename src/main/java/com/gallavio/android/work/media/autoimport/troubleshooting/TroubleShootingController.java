package com.gallavio.android.work.media.autoimport.troubleshooting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Controls the troubleshooting dialogs for different types of issues that can affect
 * the application's background operations, such as auto-import functionality.
 *
 * This controller manages the display of user-facing dialogs that help users
 * resolve battery-related issues that prevent the app from running in background.
 * It includes dialog management, dismiss tracking, settings navigation, and analytics.
 */
public class TroubleShootingController {

    /** Minimum time interval between dialog displays for the same trouble type (24 hours) */
    private final static long dismissInterval = TimeUnit.DAYS.toMillis(1);

    /** The screen context used to show dialogs and access Android APIs */
    private final ScreenContext host;

    /** Tracks whether a dialog is currently being displayed to prevent duplicates */
    private boolean dialogShown = false;

    /**
     * Private constructor to enforce usage of the factory method.
     *
     * @param host the screen context for UI operations
     */
    private TroubleShootingController(ScreenContext host) {
        this.host = host;
    }

    /**
     * Factory method to create a new TroubleShootingController instance.
     *
     * @param host the screen context for UI operations
     * @return a new TroubleShootingController instance
     */
    public static TroubleShootingController create(ScreenContext host) {
        return new TroubleShootingController(host);
    }

    /**
     * Checks the battery optimization status for the application.
     *
     * Enables the battery optimization flag if it was never set, or if the app
     * is already exempted from battery optimization.
     */
    private void checkBatteryOptimization() {
        // Get the application package context
        Context context = host.getActivity2().getApplicationContext();
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) host.getActivity2().getSystemService(Context.POWER_SERVICE);

        // Flag not set yet, or permission granted and app already exempted from battery optimization
        if (!isBatteryOptimizationFlagEnabled() ||
                (ContextCompat.checkSelfPermission(host.getActivity2(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED &&
                        powerManager.isIgnoringBatteryOptimizations(packageName))) {
            // The flag is set when it was never set, or when the app is already exempted; either
            // way needsBatteryPermission then turns on the exemption check alone.
            enableBatteryOptimizationFlag();
        }
    }

    /**
     * Attempts to open the general system settings screen.
     * Used as a fallback when specific settings screens cannot be opened.
     *
     * @return true if the settings screen was successfully opened, false otherwise
     */
    private boolean openSettings() {
        try {
            // Generic settings screen; any launch failure is swallowed and reported as false.
            Intent openSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            host.getActivity2().startActivity(openSettingsIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if no dialog is currently being displayed.
     *
     * @param status the troubleshooting status (not used)
     * @return true if no dialog is currently shown, false otherwise
     */
    @SuppressWarnings("unused")
    private boolean isDialogNotShowing(TroubleShootingStatus status) {
        // Reads a plain field with no locking; it is safe only because the stream filters on it
        // after observeOn(mainThread), where all dialog callbacks also run.
        return !dialogShown;
    }

    /**
     * Checks if a minimum time interval has passed since the user last dismissed
     * a dialog for this specific trouble scenario.
     *
     * This prevents flooding the user with repeated dialogs for the same issue.
     * A dialog can be shown again if it was never dismissed or if at least 24 hours
     * have passed since the last dismissal.
     *
     * @param status the type of trouble scenario
     * @return true if the dialog can be shown again, false otherwise
     */
    private boolean isDismissExpired(TroubleShootingStatus status) {
        // -1 is the default when never dismissed; resetDismiss stores 0, so both count as "no
        // dismissal".
        long lastDismiss = Controller.getInstance().getConfiguration().getLongValue(
                String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()), -1);

        // Example: dismissed at T, the dialog may show again only after T + 86,400,000 ms.
        return (lastDismiss <= 0 || lastDismiss + dismissInterval < System.currentTimeMillis());
    }

    /**
     * Shows the appropriate troubleshooting dialog based on the detected trouble status.
     *
     * This method tracks analytics events, performs necessary cleanup, and delegates
     * to the specific dialog creation method based on the trouble type.
     *
     * @param status the type of trouble scenario that needs to be addressed
     */
    private void showTroubleDialog(TroubleShootingStatus status) {
        // Track auto-import status check for analytics
        AnalyticsRegistry.monitor.logEvent(Event.AUTOIMPORT_STATUS_CHECK);

        // Check battery optimization status on Android M+ for more accurate dialog content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Must run before showAutoImportDialog, because it can flip the flag that
            // needsBatteryPermission reads.
            checkBatteryOptimization();
        }

        // Dismiss any existing notifications before showing the dialog
        dismissNotification(status);

        // Show the appropriate dialog based on the trouble type
        switch (status) {
            case AUTO_IMPORT_TROUBLE:
                showAutoImportDialog();
                break;
            case BATTERY_SAVER_TROUBLE:
                showBatterySaverDialog();
                break;
        }
    }

    /**
     * Creates and displays a comprehensive dialog for auto-import troubleshooting.
     *
     * This dialog provides different content based on the device's Android version
     * and whether battery optimization permission is needed. It includes expandable
     * information sections and appropriate action buttons.
     */
    private void showAutoImportDialog() {
        MessageResolver resolver = new AndroidLocalization(host.getActivity2());

        DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();

        // Set the main dialog title
        params.title = resolver.lookup("autoimport_troubleshooting_dialog_generic_title");

        // Determine dialog content based on Android version and permission requirements
        // For Android M+ devices that need battery permission, show permission request message
        // For other cases, show general troubleshooting message
        boolean needsPermission = false;
        // Computed once here for the message; the view initializer recomputes it, so the two can
        // differ if the exemption changes in between.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsBatteryPermission()) {
            params.message = resolver.lookup("autoimport_troubleshooting_dialog_background_generic_message");
            needsPermission = true;
        } else {
            params.message = resolver.lookup("autoimport_troubleshooting_dialog_generic_message");
        }

        // Set button labels
        params.positiveButton = resolver.lookup("autoimport_troubleshooting_dialog_generic_positive_action");
        params.negativeButton = resolver.lookup("autoimport_troubleshooting_dialog_generic_negative_action");
        params.cancelable = true;

        // Configure button actions
        params.negativeAction = createCloseAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);
        params.positiveAction = createDismissAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);
        params.cancelAction = createDismissAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);

        // Set up the enhanced dialog layout with "learn more" functionality
        params.layoutResId = R.layout.lay_dialog_moreinfo;
        // Runs when the custom layout is inflated, so the lambda reads resources and permission
        // state at that moment.
        params.viewInitializer = (view) -> {
            View moreInfoLink = view.findViewById(R.id.learnmore);
            View moreInfoLayout = view.findViewById(R.id.moreinfolayout);
            ImageView moreInfoIcon = view.findViewById(R.id.learnmoreicon);

            // Configure "More Info" section header
            TextView moreInfoHeader = view.findViewById(R.id.moreinfolayoutheader);
            String message = Controller.getInstance().getCoreServices().lookup("autoimport_troubleshooting_dialog_moreinfo_message_header");
            // Replaces the ${APP_NAME} placeholder in the localized text with the app name.
            moreInfoHeader.setText(StringUtils.replaceAllOccurrences(message, "${APP_NAME}",
                    Controller.getInstance().getCoreServices().lookup("app_name")));

            // Configure first info message
            TextView firstMessage = view.findViewById(R.id.moreinfotext1);
            String message1 = Controller.getInstance().getCoreServices().lookup("autoimport_troubleshooting_dialog_moreinfo_message1");
            firstMessage.setText(StringUtils.replaceAllOccurrences(message1, "${APP_NAME}",
                    Controller.getInstance().getCoreServices().lookup("app_name")));

            // Configure second info message
            TextView secondMessage = view.findViewById(R.id.moreinfotext2);
            String message2 = Controller.getInstance().getCoreServices().lookup("autoimport_troubleshooting_dialog_moreinfo_message2");
            secondMessage.setText(StringUtils.replaceAllOccurrences(message2, "${APP_NAME}",
                    Controller.getInstance().getCoreServices().lookup("app_name")));

            // Set up click listeners to toggle more info visibility
            View.OnClickListener toggleClickListener = v -> toggleMoreInfo(moreInfoLayout, moreInfoIcon);
            moreInfoIcon.setOnClickListener(toggleClickListener);
            moreInfoLink.setOnClickListener(toggleClickListener);

            // Track analytics for dialog display
            AnalyticsExtras extras = new AnalyticsExtras();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsBatteryPermission()) {
                extras.setValue(ExtraKey.MODE, ExtraValue.WITH_PERMISSION_REQUEST);
            } else {
                extras.setValue(ExtraKey.MODE, ExtraValue.WITHOUT_PERMISSION_REQUEST);
            }
            AnalyticsRegistry.monitor.logEventWithExtras(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION, extras);
        };

        // Track general dialog display analytics
        AnalyticsExtras extras = new AnalyticsExtras();
        // These extras are built but not passed to this track call.
        extras.setValue(ExtraKey.MODE, needsPermission ? ExtraValue.WITH_PERMISSION_REQUEST : ExtraValue.WITHOUT_PERMISSION_REQUEST);
        AnalyticsRegistry.monitor.logEvent(Event.AUTOIMPORT_STATUS_ERROR);

        // Show the dialog
        new AndroidDialogManager().showAlertDialog(host, params);
        // Set after showing so further emissions are dropped until a button or cancel action
        // clears it.
        dialogShown = true;
    }

    /**
     * Toggles the visibility of the "more information" section in the auto-import dialog.
     *
     * When the section is hidden, shows it and changes the icon to indicate it can be hidden.
     * When the section is visible, hides it and changes the icon back to the show state.
     * Also tracks analytics when the section is opened by the user.
     *
     * @param moreInfoLayout the container view for the additional information
     * @param moreInfoIcon the icon that indicates the expand/collapse state
     */
    private void toggleMoreInfo(View moreInfoLayout, ImageView moreInfoIcon) {
        // The icon swaps to plus when hidden and minus when shown; analytics are recorded only on
        // expand.
        if (moreInfoLayout.getVisibility() == View.VISIBLE) {
            // Section is visible, hide it and show plus icon
            moreInfoLayout.setVisibility(View.GONE);
            moreInfoIcon.setImageResource(R.drawable.plus);
        } else {
            // Section is hidden, show it and display minus icon
            moreInfoIcon.setImageResource(R.drawable.minus);
            moreInfoLayout.setVisibility(View.VISIBLE);
            // Track analytics for user interaction with more info option
            AnalyticsRegistry.monitor.logEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT);
        }
    }

    /**
     * Creates and displays a dialog for battery saver mode issues.
     *
     * This dialog appears when the device's battery saver mode is preventing
     * the app from running background operations. It provides options to
     * open battery settings, stop reporting the trouble, or dismiss the dialog.
     */
    private void showBatterySaverDialog() {
        MessageResolver resolver = new AndroidLocalization(host.getActivity2());

        DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();

        // Set dialog content specific to battery saver issues
        params.title = resolver.lookup("autoimport_troubleshooting_dialog_battery_saver_title");
        params.message = resolver.lookup("autoimport_troubleshooting_dialog_battery_saver_message");

        // Set action button labels
        params.positiveButton = resolver.lookup("autoimport_troubleshooting_dialog_battery_saver_positive_action");
        params.negativeButton = resolver.lookup("autoimport_troubleshooting_dialog_battery_saver_negative_action");
        params.neutralButton = resolver.lookup("autoimport_troubleshooting_dialog_battery_saver_neutral_action");
        params.cancelable = true;

        // Configure button actions
        params.positiveAction = createBatterySettingsAction();  // Open battery settings
        // Closing stores a permanent flag that isNotClosed in the monitor then filters on.
        params.negativeAction = createCloseAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);    // Close this trouble
        params.neutralAction = createDismissAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);   // Just dismiss
        params.cancelAction = createDismissAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);    // Just dismiss

        // Show the dialog
        new AndroidDialogManager().showAlertDialog(host, params);
        // Set after showing, like the auto-import dialog, so later emissions are dropped until an
        // action clears it.
        dialogShown = true;
    }

    /**
     * Opens the system screen that asks the user to exempt this app from battery optimization.
     */
    private void openBatteryOptimizationSettings() {
        String packageName = host.getActivity2().getApplicationContext().getPackageName();
        // The system request screen needs a package: URI naming this app.
        try {
            host.getActivity2().startActivity(
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + packageName)));
        } catch (Exception e) {
            openSettings();
        }
    }

    /**
     * Checks if the battery optimization flag has been enabled in the app configuration.
     *
     * @return true if battery optimization handling is enabled, false otherwise
     */
    private boolean isBatteryOptimizationFlagEnabled() {
        // Defaults to false, so a fresh install counts as needing the permission.
        return Controller.getInstance().getConfiguration()
                .getBoolean("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", false);
    }

    /**
     * Dismisses any active notifications for the specified trouble status.
     *
     * @param status the trouble status whose notifications should be cancelled
     */
    private void dismissNotification(TroubleShootingStatus status) {
        TroubleShootingNotifier.getInstance().cancelNotification(status);
    }

    /**
     * Creates a Runnable that handles dialog dismissal without disabling the feature.
     *
     * This action closes the dialog, cancels notifications, records the dismissal time,
     * and opens the appropriate system settings screen if needed.
     *
     * @param status the trouble status associated with this action
     * @return a Runnable that performs the dismiss action
     */
    private Runnable createDismissAction(TroubleShootingStatus status) {
        // Order matters: the flag is cleared first so the next emission can show a dialog; the
        // time is saved before the settings screen opens.
        return () -> {
            dialogShown = false;
            dismissNotification(status);
            saveDismissTime(status, System.currentTimeMillis());
            openSystemScreenIfNeeded(status);
        };
    }

    /**
     * Attempts to open the device's battery saver settings screen.
     *
     * @return true if the battery saver settings screen was successfully opened, false otherwise
     */
    private boolean openBatterySaverSettings() {
        try {
            // Battery saver settings screen; any launch failure is swallowed and reported as
            // false.
            Intent openBatterySaveSettingsIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            host.getActivity2().startActivity(openBatterySaveSettingsIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts monitoring for troubleshooting conditions and shows dialogs when needed.
     *
     * This method subscribes to the troubleshooting monitor updates and displays
     * appropriate dialogs on the main thread when issues are detected.
     *
     * @return a Disposable that can be used to stop monitoring
     */
    public Disposable startMonitoring() {
        // The cooldown filter runs on the emitting thread; the dialogShown check runs after the
        // hop to main, where that field is written.
        return TroubleShootingMonitor.getInstance().observeTroubleshooting()
                .filter(this::isDismissExpired)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::isDialogNotShowing)
                .subscribe(this::showTroubleDialog, DisposableUtils.LOG_ERROR);
    }

    /**
     * Creates a Runnable for the battery settings action button.
     *
     * This action dismisses the troubleshooting notification and opens the appropriate
     * battery settings screen. On API 22+, it tries to open battery saver
     * settings first, falling back to general settings if that fails.
     *
     * @return a Runnable that handles opening battery-related settings
     */
    private Runnable createBatterySettingsAction() {

        // Runs the dismiss action first, so the cooldown is recorded even if no settings screen
        // opens.
        return () -> {
            // First dismiss the notification and record the interaction
            createDismissAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE).run();
            // Try to open the appropriate settings screen based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // API 22+: Try battery saver settings first
                if (!openBatterySaverSettings()){
                    // Fallback to general settings if battery saver settings fail
                    openSettings();
                }
            } else {
                // Before API 22: Always use general settings
                openSettings();
            }
        };
    }

    /**
     * Enables the battery optimization flag
     * in the application configuration and schedules a save.
     */
    private static void enableBatteryOptimizationFlag() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        configuration.setBooleanValue("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", true);
        // The write is only scheduled, not made at once.
        configuration.scheduleSave();
    }

    /**
     * Creates a Runnable that handles the action when user chooses to close the trouble.
     *
     * This action closes the dialog and marks the specified trouble status as closed.
     *
     * @param status the trouble status associated with this action
     * @return a Runnable that performs the close action
     */
    private Runnable createCloseAction(TroubleShootingStatus status) {
        return () -> {
            dialogShown = false;
            // This persists the closed flag and re-emits the status, which isNotClosed then
            // filters out.
            TroubleShootingMonitor.getInstance().closeTrouble(status);
        };
    }

    /**
     * Checks whether the app should still ask to be exempted from battery optimization.
     *
     * @return true if the flag was never set, or if the permission is granted but the app is not exempted yet
     */
    private boolean needsBatteryPermission() {
        // Get the application package context
        Context context = host.getActivity2().getApplicationContext();
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) host.getActivity2().getSystemService(Context.POWER_SERVICE);

        // Mirrors checkBatteryOptimization with the exemption check negated: after that method
        // runs, true only when permission is granted and the app is not yet exempted.
        return !isBatteryOptimizationFlagEnabled() ||
                (ContextCompat.checkSelfPermission(host.getActivity2(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED &&
                        !powerManager.isIgnoringBatteryOptimizations(packageName));
    }

    /**
     * Opens the appropriate system settings screen if needed for the specific trouble scenario.
     *
     * Only handles auto-import troubles on Android M+ devices, opening the battery
     * optimization settings screen to help users resolve permission issues.
     *
     * @param status the trouble status that may require opening a system settings screen
     */
    private void openSystemScreenIfNeeded(TroubleShootingStatus status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the auto-import trouble opens a system screen on dismiss; battery saver uses
            // its own positive action.
            if (status == TroubleShootingStatus.AUTO_IMPORT_TROUBLE && needsBatteryPermission()) {
                openBatteryOptimizationSettings();
                AnalyticsRegistry.monitor.logEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN);
            }
        }
    }

    /**
     * Resets the dismiss timestamp for the specified trouble status.
     *
     * Called when the user opens the app from the troubleshooting notification.
     */
    public static void resetDismiss(TroubleShootingStatus status) {
        // Zero satisfies lastDismiss <= 0 in isDismissExpired, so the dialog is allowed at once.
        saveDismissTime(status, 0);
    }

    /**
     * Saves the timestamp when a dialog was dismissed for the specified trouble status.
     *
     * The timestamp is stored persistently and used to implement the dismiss cooldown period.
     *
     * @param status the trouble status that was dismissed
     * @param dismissTime the timestamp when the dialog was dismissed (in milliseconds)
     */
    private static void saveDismissTime(TroubleShootingStatus status, long dismissTime) {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        // The key is per status, e.g. AUTO_IMPORT_DIALOG_LAST_DISMISSED_BATTERY_SAVER_TROUBLE, so
        // each trouble type has its own cooldown.
        configuration.setLongValue(String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()), dismissTime);
        configuration.scheduleSave();
    }
}
