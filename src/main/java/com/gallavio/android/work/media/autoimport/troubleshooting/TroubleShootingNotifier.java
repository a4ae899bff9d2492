package com.gallavio.android.work.media.autoimport.troubleshooting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.AutoImportTroubleshootingIntentReceiver;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.DisposableUtils;

import app.messages.MessageResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Manages push notifications for various troubleshooting scenarios that may affect
 * the application's background operations, primarily focusing on auto-import issues.
 *
 * This notifier creates and displays Android system notifications when it
 * detects issues that prevent proper functionality.
 * It includes rate limiting to prevent spam notifications.
 */
public class TroubleShootingNotifier {

    /** Singleton instance of the TroubleShootingNotifier */
    private static TroubleShootingNotifier instance;

    /** Minimum time interval between notifications for the same trouble type (24 hours) */
    private final static long NOTIFICATION_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /** Application context used for system operations */
    private Context context;

    /**
     * Private constructor to enforce singleton pattern.
     * Use {@link #getInstance()} to obtain the instance.
     */
    private TroubleShootingNotifier() {
    }


    /**
     * Returns the singleton instance of TroubleShootingNotifier.
     *
     * @return the singleton instance
     */
    public static TroubleShootingNotifier getInstance() {
        // Not synchronized, unlike the monitor's getInstance; concurrent first calls could create
        // two instances.
        if (instance == null)
            instance = new TroubleShootingNotifier();
        return instance;
    }

    /**
     * Builds a notification for battery saver-related issues.
     *
     * Creates a notification with battery saver specific messaging
     * to help users understand and resolve background operation problems.
     *
     * @param status          the troubleshooting status being reported
     * @return a configured Notification object ready for display
     */
    private Notification buildBatterySaverNotification(TroubleShootingStatus status) {

        // context is set only in start(); building a notification before it would fail.
        MessageResolver resolver = new AndroidLocalization(context);

        String notificationTitle = resolver.lookup("autoimport_troubleshooting_notification_battery_saver_title");
        String notificationMessage = resolver.lookup("autoimport_troubleshooting_notification_battery_saver_message");

        NotificationCompat.Builder builder = createBuilder();

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationMessage);
        // The tap intent opens the app; the delete intent used on swipe only records the
        // dismissal.
        builder.setContentIntent(createDismissIntent(status));
        builder.setDeleteIntent(createDeleteIntent(status));

        return builder.build();
    }


    /**
     * Creates a PendingIntent that records the dismissal and opens the app.
     *
     * This intent includes the trouble status and indicates that the app should be opened,
     * allowing the user to take action on the troubleshooting issue.
     *
     * @param status the troubleshooting status associated with the notification
     * @return a PendingIntent that handles notification dismissal
     */
    private PendingIntent createDismissIntent(TroubleShootingStatus status) {
        Intent dismissIntent = new Intent(context, AutoImportTroubleshootingIntentReceiver.class);
        dismissIntent.putExtra("EXTRA_NOTIFICATION_DISMISSED", true);
        dismissIntent.putExtra("EXTRA_TROUBLESHOOTING_STATUS", status);
        dismissIntent.putExtra("EXTRA_OPEN_APP", true);
        // The request codes differ (3333 tap, 2222 delete, 1111 launch) so these PendingIntents
        // never replace one another; FLAG_UPDATE_CURRENT refreshes the extras, e.g. the status.
        return PendingIntent.getBroadcast(context, 3333, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates a PendingIntent that records the dismissal without opening the app.
     *
     * @param status the troubleshooting status associated with the notification
     * @return a PendingIntent that handles notification deletion
     */
    private PendingIntent createDeleteIntent(TroubleShootingStatus status) {
        Intent deleteIntent = new Intent(context, AutoImportTroubleshootingIntentReceiver.class);
        deleteIntent.putExtra("EXTRA_NOTIFICATION_DISMISSED", true);
        deleteIntent.putExtra("EXTRA_TROUBLESHOOTING_STATUS", status);
        return PendingIntent.getBroadcast(context, 2222, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checks if the application is currently in the foreground.
     *
     * Notifications are only built while this returns true.
     *
     * @param status the troubleshooting status being evaluated (not used)
     * @return true if the app is in foreground, false otherwise
     */
    @SuppressWarnings("unused")
    private boolean isAppInForeground(TroubleShootingStatus status) {
        // Foreground state is read at emission time, so background emissions are dropped rather
        // than queued.
        return Controller.getInstance().getCustomization().isAppInForeground();
    }

    /**
     * Checks if enough time has passed since the last notification for this trouble type.
     *
     * This prevents spam notifications after dismissing
     * notifications. A 24-hour cooldown period is enforced between notifications
     * for the same trouble status.
     *
     * @param status the type of trouble scenario
     * @return true if the notification can be shown again, false otherwise
     */
    private boolean isDismissExpired(TroubleShootingStatus status) {
        long lastDismissed = Controller.getInstance().getConfiguration()
                .getLongValue(String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s",status.toString()), -1);

        // Same 24-hour rule as the dialog, with a separate key, so the two cooldowns run
        // independently.
        return (lastDismissed <= 0 || lastDismissed + NOTIFICATION_INTERVAL < System.currentTimeMillis());
    }

    /**
     * Builds the appropriate notification result based on the trouble status.
     *
     * This method delegates to the specific notification builders and wraps the result
     * in an OptionalValue to handle cases where no notification should be shown.
     *
     * @param status the trouble status for which to build a notification
     * @return an OptionalValue containing the notification, or empty if no notification is needed
     */
    private OptionalValue<Notification> buildNotificationResult(TroubleShootingStatus status) {
        switch (status) {
            case BATTERY_SAVER_TROUBLE:
                // The switch value is the same constant passed here.
                return OptionalValue.of(buildBatterySaverNotification(TroubleShootingStatus.BATTERY_SAVER_TROUBLE));

            case AUTO_IMPORT_TROUBLE:
                return OptionalValue.of(buildAutoImportNotification(TroubleShootingStatus.AUTO_IMPORT_TROUBLE));
            // ALL_RIGHT yields empty, which cancels any visible notification.
            default:
                return OptionalValue.empty();
        }
    }

    /**
     * Marks a notification as dismissed for the specified trouble status.
     *
     * This records the current timestamp to enforce the cooldown period
     * before the same notification type can be shown again.
     *
     * @param status the trouble status that was dismissed
     */
    private void markDismissed(TroubleShootingStatus status) {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        // The key is per status, so each trouble type has its own notification cooldown.
        configuration.setLongValue(
                String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s", status.toString()),
                System.currentTimeMillis());
        configuration.scheduleSave();
    }

    /**
     * Starts the notification system by monitoring troubleshooting events
     * and displaying appropriate notifications.
     *
     * @param context the Android context for system operations
     * @return a Disposable that can be used to stop the notification system
     */
    public Disposable start(Context context) {
        // Keeps the application context so the singleton does not hold an activity.
        this.context = context.getApplicationContext();

        // Building happens on the emitting thread; only posting moves to main.
        return TroubleShootingMonitor.getInstance().observeTroubleshooting()
                .filter(this::isAppInForeground)
                .filter(this::isDismissExpired)
                .map(this::buildNotificationResult)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateNotification, DisposableUtils.LOG_ERROR);
    }


    /**
     * Builds a notification for auto-import related issues.
     *
     * Creates a general notification for various auto-import problems
     * with appropriate messaging and user action options.
     *
     * @param status the troubleshooting status being reported
     * @return a configured Notification object ready for display
     */
    private Notification buildAutoImportNotification(TroubleShootingStatus status) {

        MessageResolver resolver = new AndroidLocalization(context);

        String notificationTitle = resolver.lookup("autoimport_troubleshooting_notification_generic_title");
        String notificationMessage = resolver.lookup("autoimport_troubleshooting_notification_generic_message");

        NotificationCompat.Builder builder = createBuilder();

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationMessage);
        builder.setContentIntent(createDismissIntent(status));
        builder.setDeleteIntent(createDeleteIntent(status));

        return builder.build();
    }

    /**
     * Handles intents sent to the notifier, typically from notification interactions.
     *
     * This method processes:
     * - Dismiss actions: marks the notification as dismissed and starts cooldown period
     * - Open app actions: resets the dialog cooldown and launches the application
     *
     * The Intent is created when the notification is dismissed, then processed in the Broadcast Receiver
     *
     * @param intent the intent to process, can be null
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            // Only a null intent is checked; getExtras can still return null, and containsKey
            // would then throw.
            Bundle bundle = intent.getExtras();

            // Mark notification as dismissed if this is a dismiss action
            if (bundle.containsKey("EXTRA_NOTIFICATION_DISMISSED") && bundle.containsKey("EXTRA_TROUBLESHOOTING_STATUS")) {
                Object bundleStatus = bundle.getSerializable("EXTRA_TROUBLESHOOTING_STATUS");
                if(bundleStatus instanceof TroubleShootingStatus)
                    markDismissed((TroubleShootingStatus)bundleStatus);
            }
            // Open the application if requested
            if (bundle.containsKey("EXTRA_OPEN_APP")) {
                // Reset the dialog cooldown so the troubleshooting dialog can show again
                if (bundle.containsKey("EXTRA_TROUBLESHOOTING_STATUS")){
                    // This resets the dialog cooldown so the dialog can show as soon as the opened
                    // app starts monitoring.
                    Object bundleStatus = bundle.getSerializable("EXTRA_TROUBLESHOOTING_STATUS");
                    if(bundleStatus instanceof TroubleShootingStatus)
                        TroubleShootingController.resetDismiss((TroubleShootingStatus) bundleStatus);
                }
                // Launch the app using pending intent
                PendingIntent pendingOpenAppIntent = createAppLaunchIntent();
                try {
                    // The launch goes through StartApplicationIntentReceiver as a broadcast.
                    pendingOpenAppIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Silently ignore cancelled intent exceptions
                }
            }
        }
    }

    /**
     * Creates a PendingIntent for launching the application.
     *
     * This intent opens the app and navigates to the highlight widget.
     *
     * @return a PendingIntent that launches the application
     */
    private PendingIntent createAppLaunchIntent() {
        StartApplicationIntentReceiver.StartApplicationIntentBuilder builder = StartApplicationIntentReceiver.createBuilder();
        builder.setWidgetId(MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        Intent openAppIntent = builder.build(context);
        return PendingIntent.getBroadcast(context, 1111, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels any active notifications and records the dismissal for cooldown purposes.
     *
     * @param status the trouble status whose notifications should be cancelled
     */
    public void cancelNotification(TroubleShootingStatus status) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All trouble types share one notification id, so one cancel clears whichever is showing.
        notificationManager.cancel(9998777);
        // Cancelling also starts the 24-hour notification cooldown for this status.
        markDismissed(status);
    }

    /**
     * Displays or updates the troubleshooting notification based on the provided result.
     *
     * If a notification is present, it will be displayed.
     * If no notification should be shown, any existing troubleshooting notification is cancelled.
     *
     * @param result an OptionalValue containing the notification to display, or empty if none
     */
    private void updateNotification(OptionalValue<Notification> result) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (result.isPresent()){
            // The fixed id makes a new trouble replace the previous notification instead of
            // stacking.
            notificationManager.notify(9998777, result.get());
        } else {
            notificationManager.cancel(9998777);
        }
    }

    /**
     * Creates and configures a notification builder with standard settings
     *
     * @return a configured NotificationCompat.Builder ready for customization
     */
    private NotificationCompat.Builder createBuilder() {
        // Resolve the notification channel id using the provider
        MessageResolver resolver = new AndroidLocalization(context);
        ChannelIdProvider channelIdProvider = ChannelIdProvider.create(context, resolver);
        // Builder methods are called by short names below; their effect is not stated here.
        String channelId = channelIdProvider.getChannelId(ChannelIdProvider.Channel.AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Apply standard configuration
        builder.setColor(context.getResources().getColor(R.color.notification_background_color)); // Brand background color
        builder.setShowWhen(false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(R.drawable.ic_logo_notify);
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        return builder;
    }
}
