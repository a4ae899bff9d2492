/*
 * Checks what the server supports. It compares cached and freshly fetched system information to
 * find newly enabled features and passes them to a FeaturesHandler. It also records in
 * Configuration whether subscription plans are available and refreshes the account's subscription.
 * startServerCapsCheck is the entry point and can run the whole sequence on a new thread. The
 * subscription check is skipped while sign-up is enabled and a credential check is still pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.subscription.model.Plan;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import app.sysinfo.SystemInformationRepository;
import upgrade.FeaturesHandler;
import upgrade.NewFeaturesHandler;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class ServerCapsHandler {

    private final SystemInformationRepository settings;

    private SubscriptionHandler account;

    private Configuration configuration;

    public ServerCapsHandler(Controller controller, SubscriptionHandler account) {
        this(controller, account, controller.getAppStatus());
    }

    /**
     * Internal constructor to inject all the dependencies
     *
     * @param controller
     * @param account
     * @param settings
     */
    public ServerCapsHandler(Controller controller,
                             SubscriptionHandler account,
                             SystemInformationRepository settings) {
        this.configuration = controller.getConfiguration();
        this.account = account;
        this.settings = settings;
    }

    private void checkAvailableSubscriptions() {
        AppLogger.trace("ServerCapsHandler", () -> "checkAvailableSubscriptions");
        try {
            // Subscriptions count as available only when a non-null, non-empty plan list comes
            // back. A server that does not support the call records false; any other failure is
            // logged and leaves the saved state unchanged.
            List<Plan> availablePlans = account.fetchPlans(false);
            saveSubscriptionState(availablePlans != null && availablePlans.size() > 0);
        } catch (NotSupportedCallException e) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("ServerCapsHandler", () -> "Subscriptions are not supported by the server");
            }
            saveSubscriptionState(false);
        } catch (Exception e) {
            AppLogger.error("ServerCapsHandler", () -> "Cannot check subscriptions", e);
        }
    }

    private void checkServerCaps(boolean signUpEnabled) {
        if (signUpEnabled && configuration.isCredCheckPending()) {
            AppLogger.debug("ServerCapsHandler", () -> "Credentials are not ready to check server caps");
            return;
        }
        checkAvailableSubscriptions();
    }

    private void saveSubscriptionState(boolean value) {
        configuration.setSubscriptionsAvailable(value);
        // The flag is changed in memory and a save is scheduled, not written at once.
        configuration.scheduleSave();
    }

    public void startServerCapsCheck(boolean isSignUpSupported, boolean runInParallel) {
        AppLogger.trace("ServerCapsHandler", () -> "startServerCapsCheck");
        if (runInParallel) {
            new Thread(() -> fetchServerCaps(isSignUpSupported)).start();
        } else {
            fetchServerCaps(isSignUpSupported);
        }
    }

    /**
     * Returns the features that are off in the old caps and on in the new ones. For example, if
     * the old caps enable only A and the new ones enable A and B, the result is [B]. An exception
     * for one feature skips only that feature.
     */
    private List<ServerCaps.Feature> getNewFeatures(SystemInformation oldSettings, SystemInformation newSettings) {
        List<ServerCaps.Feature> result = new ArrayList<>();
        ServerCaps oldCaps = ServerCaps.of(oldSettings);
        ServerCaps newCaps = ServerCaps.of(newSettings);
        ServerCaps.Feature[] allFeatures = ServerCaps.Feature.values();
        for (ServerCaps.Feature f : allFeatures) {
            try {
                if (!oldCaps.isEnabled(f) &&
                        newCaps.isEnabled(f)) {
                    result.add(f);
                }
            } catch (Exception e) {
                // Ignore error
            }
        }
        return result;
    }

    protected void fetchServerCaps(boolean isSignUpSupported) {
        // Zips the cached system information with a forced fresh fetch. The new-feature list goes
        // to the caps store and the STORE_KEY_SERVER_CAPS_UPDATED flag is set; failures in that
        // step are ignored, and stream errors are logged.
        Single.zip(settings.getCached(),
                 settings.get(true),
                 this::getNewFeatures)
                .subscribe(
                        featuresChanged -> {
                            try {
                                getCapsStore().handle(featuresChanged);
                                Controller.getInstance().getNotifier().put("STORE_KEY_SERVER_CAPS_UPDATED", true);
                            } catch (Exception e) {
                                // Ignore exception
                            }
                        }, DisposableUtils.LOG_ERROR);

        // This is not chained to the zip result, so the subscription check and refresh do not
        // depend on the caps comparison succeeding.
        checkServerCaps(isSignUpSupported);
        try {
            account.refreshSubscription();
        } catch (Exception e) {
            AppLogger.error("ServerCapsHandler", () -> "Cannot get the Premium Subscription", e);
        }
    }

    /**
     * Overridable so another FeaturesHandler can receive the new features.
     */
    protected FeaturesHandler getCapsStore() {
        return NewFeaturesHandler.create();
    }
}
