/*
 * Decides whether a user holding the DEFAULT role and a canceled subscription should be told that
 * data will be deleted after a grace period. checkGracePeriodAsync runs on a new thread. It stores
 * the subscription's delete date in the configuration, or clears it, and shows a confirmation
 * dialog unless a configuration flag says one was already shown. shouldShowNativeNotification runs
 * on the caller's thread and uses a popup-shown flag so it returns true at most once on each due
 * day. The role and subscription retrievers come from protected factory methods, so subclasses can
 * substitute them.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.Subscription2;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.account.UserRoleHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Iso8601Parser;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GracePeriodHandler {
    protected Controller controller;
    protected Configuration configuration;
    protected MessageResolver resources;

    public GracePeriodHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.resources = controller.getCoreServices();
    }

    /**
     * Any failure while fetching roles is logged and counts as not being in no-quota, so callers
     * then skip all grace-period handling.
     */
    private boolean isUserInNoQuota() {
        boolean isInNoQuota = false;
        try {
            isInNoQuota = createUserRolesRetriever().fetchRoles().contains(UserRole.DEFAULT);
        } catch (Exception e) {
            AppLogger.error("GracePeriodHandler", "unable to get user roles", e);
        }

        if (AppLogger.isLoggable(3))
            AppLogger.trace("GracePeriodHandler", "checking if user is in noquota: " + isInNoQuota);
        return isInNoQuota;
    }

    /**
     * Nothing is returned or rethrown to the caller; any exception during the check is logged and
     * the thread ends.
     */
    public void checkGracePeriodAsync(ScreenContext screenContext) {
        new Thread(() -> {
            if (!isUserInNoQuota()) {
                return;
            }
            try {
                Subscription2 subscription = getCurrentSubscription();
                String deleteDateStr = subscription.getDeleteDate();
                boolean searchedSubscription = subscription.hasStatus("canceled");
                // A subscription that is not canceled, or a blank delete date, clears the stored
                // date, so a previously saved date does not survive.
                if (!searchedSubscription || StringUtils.isBlank(deleteDateStr)) {
                    configuration.setGraceDeleteDate(null);
                    configuration.scheduleSave();
                    return;
                }
                configuration.setGraceDeleteDate(deleteDateStr);
                configuration.scheduleSave();

                onCanceledSubscription(deleteDateStr, screenContext);
            } catch (Exception e) {
                AppLogger.error("GracePeriodHandler", "error checking subscription info ", e);
            }

        }).start();
    }

    public boolean shouldShowNativeNotification() {
        Subscription2 subscription = getCurrentSubscription();
        if (subscription == null) {
            return false;
        }
        // Both conditions must hold; a user without the DEFAULT role or with any other status
        // falls through to the final false.
        if (isUserInNoQuota() && subscription.hasStatus("canceled")) {
            Calendar deleteTimeMillis = Iso8601Parser.parse(subscription.getDeleteDate());
            // the notification is due once every seven days
            long daysSince = daysSince(deleteTimeMillis.getTimeInMillis()) % 7;
            // The flag makes a due day return true only once. On any other day the flag is reset,
            // so the next due day can fire again. Example: with 14 days left, 14 % 7 = 0 gives
            // true the first time and false afterwards; with 10 days left, 10 % 7 = 3 resets the
            // flag.
            if (daysSince == 0 && !configuration.isGracePeriodPopupShown()) {
                AppLogger.debug("GracePeriodHandler", "we are in grace perdiod, we have not shown notification today but we should, returning true");
                configuration.setGracePeriodPopupShown(true);
                return true;
            }
            if (daysSince != 0) {
                AppLogger.debug("GracePeriodHandler", "we are in grace period, but today we should not show the notification.");
                configuration.setGracePeriodPopupShown(false);

            }
            AppLogger.debug("GracePeriodHandler", "not showing the native notification");
            return false;

        }
        if (AppLogger.isLoggable(2))
            AppLogger.debug("GracePeriodHandler",
                    "not in grace perdiod, no need to show native notification");

        return false;

    }

    public void clearNotification() {
        if (Controller.getInstance().getCustomization().isGracePeriodNotificationEnabled()) {
            controller.getNotificationController().hideNotification(12);
        }
    }

    protected SubscriptionHandler createSubscriptionRetriever() {
        return new SubscriptionHandler(configuration);
    }

    /**
     * The dialog depends on the grace-notification flag, and a message-shown flag is set after
     * showing it. A save is scheduled in both branches, and failures are logged rather than
     * propagated.
     */
    private void onCanceledSubscription(String deleteDate, ScreenContext screenContext) {
        try {
            if (!configuration.isGraceNotificationShown()) {
                showGracePeriodMessage(screenContext, configuration.getGraceRemainingTime());
                configuration.setGracePeriodMessageShown(true);
            }
            configuration.scheduleSave();
        } catch (Exception e) {
            AppLogger.error("GracePeriodHandler", "Failed to retrieve subscription plan", e);
        }
    }

    /**
     * Fills ${N} with daysLeft and ${APP_NAME} with the app name. When the subscription flow is
     * enabled, it adds a see-plans action that opens the subscription screen and relabels dismiss;
     * otherwise there is no primary action and dismiss reads OK. The dismiss callback does
     * nothing.
     */
    private void showGracePeriodMessage(ScreenContext screenContext, long daysLeft) {
        AppLogger.debug("GracePeriodHandler", "showing grace period message");
        String message = StringUtils.replaceAllOccurrences(resources.lookup("grace_period_message_upon_access"),
                "${N}", Long.toString(daysLeft));
        message = StringUtils.replaceAllOccurrences(message, "${APP_NAME}", resources.lookup("app_name"));

        String dismiss = resources.lookup("dialog_ok");
        String primaryAction = null;
        if (SubscriptionHelper.create().isSubscriptionFlowEnabled()) {
            primaryAction = resources.lookup("grace_period_message_see_plans");
            dismiss = resources.lookup("grace_period_message_see_plans_not_now");
        }

        PlatformLocator.getScheduler().showConfirmationDialog(screenContext, null, message, primaryAction, () ->
                SubscriptionHelper.create().openSubscription(OptionalValue.of(screenContext)), dismiss,
                () -> {
                }
        );
    }

    protected UserRoleHandler createUserRolesRetriever() {
        return new UserRoleHandler(configuration);
    }

    /**
     * Returns null on any failure, which shouldShowNativeNotification turns into false.
     */
    protected Subscription2 getCurrentSubscription() {
        try {
            Subscription2 subscription = createSubscriptionRetriever().fetchCurrentSubscription();
            AppLogger.debug("GracePeriodHandler", "got current subscription: " + subscription);
            return subscription;
        } catch (Exception e) {
            AppLogger.error("GracePeriodHandler", "unable to get current subscription", e);
            return null;
        }
    }

    /**
     * Returns whole days from now until the given time: positive for the future, negative for the
     * past, truncated toward zero. For example, 6.9 days ahead gives 6.
     */
    private long daysSince(long time) {
        Long timeDifference = time - Calendar.getInstance().getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(timeDifference);
    }
}
