/*
 * Decides which subscription entry point to open and opens it. isSubscriptionAvailable and
 * canManageSubscription read configuration and customization flags, and a blocking lookup checks
 * whether the promoted plan is excluded from upgrades. Together these drive openSubscription and
 * openSubscriptionFromActivity. Both prefer the in-app choose-subscription screen, then an
 * external route (SSO upgrade or the subscription URL), and only the screen-based variant falls
 * back to the account screen's storage tab. The no-argument constructor pulls every collaborator
 * from the Controller singleton.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.os.Bundle;

import app.messages.MessageResolver;
import app.sysinfo.SystemInformationRepository;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.PlansRepository;
import com.gallavio.functional.OptionalValue;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.AppLogger;

import java.util.List;

public class SubscriptionHelper {

    protected Configuration configuration;
    protected Customization customization;
    protected ScreenNavigator screens;
    protected Controller controller;
    protected SystemInformationRepository systemInfoProvider;
    protected PlansRepository plans;

    public SubscriptionHelper() {
        this(Controller.getInstance().getConfiguration(),
                Controller.getInstance().getCustomization(),
                Controller.getInstance().getUiState(),
                Controller.getInstance().getCoreServices(),
                Controller.getInstance(),
                Controller.getInstance().getAppStatus(),
                new PlansRepository());
    }

    public static SubscriptionHelper create() {
        return new SubscriptionHelper();
    }

    /**
     * Blocks the calling thread on both repositories. Upgrades count as disabled only when a
     * promoted plan exists and its name is in the cached disabled-plan list; a missing plan or
     * list means not disabled.
     */
    private boolean isUpgradeDisabled() {
        Plan promotedPlan = plans.getPromotedPlan().blockingGet();
        List<String> excludedPlans = systemInfoProvider.getCached().blockingGet().getDisabledUpgradePlans();
        if (promotedPlan == null || excludedPlans == null) {
            return false;
        }
        return excludedPlans.contains(promotedPlan.getName());
    }

    private void openAccountStorageTab() {
        AppLogger.debug("SubscriptionHelper", () -> "Opening account screen on storage tab");
        Bundle parameters = new Bundle();
        // Tab id 1 opens the storage tab named in the log line above.
        parameters.putInt("TABID", 1);
        controller.getUiState().showScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, parameters);
    }

    public boolean isSubscriptionAvailable() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean inAppEnabled = customization.isInAppSubscriptionEnabled();
        boolean externalEnabled = customization.isExternalSubscriptionEnabled();

        // Requires both flags and excludes the external mode, so this check and
        // canManageSubscription are never true at the same time.
        return inAppEnabled && subscriptionsEnabled && !externalEnabled;
    }

    /**
     * Uses the same external exclusion as isSubscriptionAvailable, but is gated on the upgrade
     * flag instead of in-app subscriptions.
     */
    public boolean canUpgrade() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean upgradeEnabled = Controller.getInstance().getCustomization().isUpgradeEnabled();
        boolean externalEnabled = customization.isExternalSubscriptionEnabled();
        return subscriptionsEnabled && upgradeEnabled && !externalEnabled;
    }

    public boolean isSubscriptionFlowEnabled() {
        // isUpgradeDisabled runs first and blocks; if it returns true, neither of the other checks
        // runs.
        return !isUpgradeDisabled() && (isSubscriptionAvailable() || canManageSubscription());
    }

    public boolean canManageSubscription() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean externalEnabled = customization.isExternalSubscriptionEnabled();

        // A forced subscription can stand in for the configuration flag, but the external mode is
        // always required.
        return (customization.isSubscriptionForced() || subscriptionsEnabled) && externalEnabled;
    }

    protected void openSubscriptionAppScreen() {
        AppLogger.debug("SubscriptionHelper", () -> "Opening subscription app screen");
        try {
            // Without a connection only a toast says there is none.
            if (screens.checkConnectedOrToast()) {
                screens.showScreenForAction(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID,
                        "updatePlan",
                        null);
            }
        } catch (Exception e) {
            // Any exception while opening the screen is logged and not rethrown.
            AppLogger.error("SubscriptionHelper", () -> "Cannot show choose subscription screen", e);
        }
    }

    private void openSubscriptionLinkFromScreen(OptionalValue<ScreenContext> ui) {
        AppLogger.debug("SubscriptionHelper", () -> "Opening subscription external link");
        try {
            if (customization.isSsoUpgradeEnabled()) {

                // The SSO flow needs an activity, which is taken from the supplied screen context.
                SsoUpgradeController ssoUpgradeController = new SsoUpgradeController(controller, OptionalValue.of(ui.get().getActivity2()));
                ssoUpgradeController.startSsoUpgrade();
            } else {

                // Without SSO upgrade, the configured subscription URL is opened instead.
                controller.getUiState().openUrl(customization.getSubscriptionUrl());
            }
        } catch (Exception e) {
            AppLogger.error("SubscriptionHelper", () -> "Cannot show choose subscription screen (via link)", e);
        }
    }

    private void openSubscriptionLinkFromActivity(OptionalValue<Activity> activity) {
        AppLogger.debug("SubscriptionHelper", () -> "Opening subscription external link");
        try {
            if (customization.isSsoUpgradeEnabled()) {

                // Same routing as the screen variant, but the activity is handed to the SSO flow
                // directly.
                SsoUpgradeController ssoUpgradeController = new SsoUpgradeController(controller, activity);
                ssoUpgradeController.startSsoUpgrade();
            } else {

                controller.getUiState().openUrl(customization.getSubscriptionUrl());
            }
        } catch (Exception e) {
            AppLogger.error("SubscriptionHelper", () -> "Cannot show choose subscription screen (via link)", e);
        }
    }

    /**
     * Order matters: the in-app screen wins, then the external route, and the storage tab opens
     * only if neither is enabled. For example, with the external mode and subscriptions on and no
     * excluded plan, the first check is false and the second true, so the link opens.
     */
    public void openSubscription(OptionalValue<ScreenContext> ui) {
        if (isSubscriptionAvailable()) {
            openSubscriptionAppScreen();
        } else if (isSubscriptionFlowEnabled()) {
            openSubscriptionLinkFromScreen(ui);
        } else {
            openAccountStorageTab();
        }
    }

    /**
     * Unlike openSubscription there is no storage-tab fallback, so when both checks are false
     * nothing happens.
     */
    public void openSubscriptionFromActivity(OptionalValue<Activity> activity) {
        if (isSubscriptionAvailable()) {
            openSubscriptionAppScreen();
        } else if (isSubscriptionFlowEnabled()) {
            openSubscriptionLinkFromActivity(activity);
        }
    }

    public SubscriptionHelper(Configuration configuration, Customization customization, ScreenNavigator screens, MessageResolver strings, Controller controller, SystemInformationRepository systemInfoProvider, PlansRepository plans) {
        this.configuration = configuration;
        this.customization = customization;
        this.screens = screens;
        this.controller = controller;
        this.systemInfoProvider = systemInfoProvider;
        this.plans = plans;
    }
}
