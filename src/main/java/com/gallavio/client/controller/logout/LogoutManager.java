/*
 * Turns LogoutTrigger messages from the bus into a local sign-out followed by a screen change. The
 * constructor builds a LogoutHandler and registers a LogoutTriggerListener with BusRegistry. From
 * then on, each trigger reaches onBusMessage, which sets Configuration flags according to the
 * cause and calls one of the manager's logout methods. Each LogoutHandler entry point first runs
 * performLogout, which cancels a running refresh, clears the data store and resets configuration
 * flags. It then may show the screen picked by getLogoutScreenId(boolean). Only the manager's
 * logoutForced also runs the LogoutAction, after the handler.
 */
package com.gallavio.client.controller.logout;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapisync.sapi.SapiValidationStore;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.core.services.AppServices;
import data.local.services.DataService;

/**
 * This is the manager that receives all the LogoutTrigger events and
 * redirect them to the UI to perform the logout.
 */
public class LogoutManager {

    /**
     * Shared by the manager, the static LogoutHandler and the listener for all their log lines.
     */
    private static final String LOG_TAG = "LogoutHandler";

    /**
     * Read by the listener to get the Configuration when a trigger arrives; the handler holds its
     * own reference to the same controller.
     */
    private final Controller controller;
    /**
     * Protected and non-final, so a subclass can put in its own handler; every public logout
     * method of the manager forwards to it.
     */
    protected LogoutHandler logoutHandler;
    /**
     * The subscriber registered in the constructor; this field is the manager's only reference to
     * it.
     */
    private LogoutTriggerListener logoutListener;
    /**
     * Called only by the manager's logoutForced, after the handler has finished; the other logout
     * paths never run it.
     */
    private final LogoutAction logoutCleaner;

    /**
     * Construct a LogoutManager.
     */
    LogoutManager(Controller controller, ScreenNavigator uiManager, LogoutAction logoutCleaner, DataService dataService) {
        // Package-private: outside code goes through create, which supplies the navigator from
        // controller.getUiState() and the data service from AppServices.
        this.controller = controller;

        logoutHandler = new LogoutHandler(controller, dataService, uiManager);
        logoutListener = new LogoutTriggerListener();
        this.logoutCleaner = logoutCleaner;

        // Registration comes after every field is assigned, so the listener only becomes reachable
        // from the bus once the handler and cleaner exist.
        BusRegistry.register(LogoutTrigger.class, logoutListener);
    }

    /**
     * Perform the logout
     */
    public static class LogoutHandler {
        /**
         * Source of the Configuration, refresh trigger, notification controller and customizations
         * read by every method of the handler.
         */
        final Controller controller;
        final DataService dataService;
        /**
         * Shows the chosen screen; logoutForced also asks it whether the UI is paused.
         */
        final ScreenNavigator uiManager;

        public LogoutHandler(Controller controller, DataService dataService, ScreenNavigator uiManager) {
            this.controller = controller;
            this.dataService = dataService;
            this.uiManager = uiManager;
        }

        /**
         * Cancels a running refresh, clears the local data and resets the
         * configuration flags. If no account tokens are stored, the network
         * state is reset in background too.
         */
        protected void performLogout() {
            AppLogger.debug(LOG_TAG, () -> "logout fired");

            // The configuration is fetched once, and the same object takes every flag below before
            // the single scheduleSave.
            Configuration configuration = controller.getConfiguration();
            // Cancels a running refresh before the store is cleared below.
            runRefreshIfNeeded();

            // Leave the tables in a clean state
            dataService.getStore().clear();

            // All setters come before scheduleSave, so a flag added to this sequence belongs above
            // that call.
            configuration.setVerifiedFlag(true);
            configuration.setSyncFlag(true);
            // The user is signed out: the next start asks for the sign-in again.
            configuration.setCredentialsDirty(true);

            controller.getNotificationController().clearNotifications();
            configuration.setSideFlag(false);
            configuration.setMediaFirstSync(true);
            configuration.scheduleSave();

            // The token check and network reset run on a new, unnamed thread, so performLogout
            // returns without waiting for them.
            new Thread() {
                @Override
                public void run() {
                    // Runs only when the access token or the OAuth2 refresh token is null or
                    // empty; with both present, the HTTP factory and validation key are left as
                    // they are.
                    if (!isAccountConfigured()) {
                        PlatformLocator.getHttpFactory().reset();
                        SapiValidationStore.getInstance().clearValidationKey();
                    }
                }
            }.start();
        }

        /**
         * Cancels the controller's refresh trigger when it reports running; when it is idle
         * nothing happens.
         */
        private void runRefreshIfNeeded() {
            RefreshTrigger trigger = controller.getRefreshTrigger();
            if (trigger.isRunning()) {
                trigger.cancel();
            }
        }

        /**
         * Fallback used by getLogoutScreenId(boolean): ONBOARDING_SCREEN_ID when onboarding is
         * feature oriented, WELCOME_SCREEN_ID otherwise.
         */
        private Controller.ScreenID getLogoutScreenId() {
            if (controller.getOnboardingCustomization().isOnboardingFeatureOriented()) {
                return Controller.ScreenID.ONBOARDING_SCREEN_ID;
            }
            return Controller.ScreenID.WELCOME_SCREEN_ID ;
        }

        /**
         * Resets the credentials provider of the configuration.
         */
        private void resetConfigurationState() {
            // The credentials provider comes from the configuration and is told to clear its
            // credentials; only logoutForced calls this.
            if (controller == null) {
                return;
            }
            controller.getConfiguration().createCredentialsProvider().clearCredentials();
        }

        /**
         * Restricted means the configuration's auth type equals 1. It makes logoutIfNotRestricted
         * skip the screen change, and it sends getLogoutScreenId(boolean) into its first branch.
         */
        private boolean isLogoutRestricted() {
            return (controller.getConfiguration().getAuthType() == 1);
        }

        /**
         * True only when both tokens are non-null and non-empty; for example, a set access token
         * with an empty refresh token gives false.
         */
        public boolean isAccountConfigured() {
            Configuration configuration = controller.getConfiguration();
            if (configuration.getAccessToken() == null || configuration.getAccessToken().isEmpty() ||
                    configuration.getOauth2RefreshToken() == null || configuration.getOauth2RefreshToken().isEmpty()) {
                return false;
            }
            return true;
        }

        /**
         * go to logout screen
         * custom screen id in case of mobileconnect
         */
        public void logoutToScreen() {
            // Logs out, then shows the screen from getLogoutScreenId(false); a failure while
            // choosing or showing it is only logged, and the logout already done stays in effect.
            performLogout();
            try {
                Controller.ScreenID screenId = getLogoutScreenId(false);
                uiManager.showScreen(screenId, true);
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, () -> "Unable to logout", e);
            }
        }

        /**
         * Also clears stored credentials. When the UI is paused, a changed-credentials
         * notification replaces the screen change. Otherwise getLogoutScreenId(true) is used,
         * which for an unrestricted auth type always gives LOGIN_SCREEN_ID.
         */
        public void logoutForced() {
            performLogout();
            resetConfigurationState();
            try {
                if (uiManager.isPaused()) {
                    AppLogger.trace(LOG_TAG, () -> "Show notification force logout because credentials incorrect");
                    controller.getNotificationController().showChangedCredentialsNotification();
                } else {
                    uiManager.showScreen(getLogoutScreenId(true), true);
                }
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, () -> "Unable to logout", e);
            }
        }

        /**
         * Runs the same steps as logoutToScreen.
         */
        public void logoutToLoginScreen() {
            performLogout();
            try {
                Controller.ScreenID screenId = getLogoutScreenId(false);
                uiManager.showScreen(screenId, true);
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, () -> "Unable to logout", e);
            }
        }

        public void logoutIfNotRestricted() {
            performLogout();

            // performLogout has already run, so for a restricted auth type data is cleared but the
            // current screen stays.
            if (isLogoutRestricted()) {
                return;
            }
            try {
                Controller.ScreenID screenId = getLogoutScreenId(false);
                uiManager.showScreen(screenId, true);
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, () -> "Unable to logout", e);
            }
        }

        /**
         * Trace: restricted with skip-welcome on gives MOBILECONNECT_LOGIN_SCREEN for
         * MOBILECONNECT, else OAUTH2_WEBVIEW_SCREEN_ID; restricted with skip-welcome off falls
         * back to onboarding or welcome. Unrestricted gives onboarding or welcome only when
         * welcome-after-logout is on, forced is false and skip-welcome is off; every other case
         * gives LOGIN_SCREEN_ID.
         */
        protected Controller.ScreenID getLogoutScreenId(boolean forced) {
            Controller.ScreenID screenId;
            if (isLogoutRestricted()) {
                if (controller.getSkipWelcomeScreenCustomization().isSkipWelcomeScreenEnabled()) {
                    switch (controller.getCustomization().getOAuthLoginScreenType()) {
                        case MOBILECONNECT:
                            screenId = Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN;
                            break;
                        default:
                            screenId = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                            break;
                    }
                } else {
                    screenId = getLogoutScreenId();
                }
            } else {
                if (controller.getCustomization().showWelcomeScreenAfterLogout() && !forced) {
                    if (!controller.getSkipWelcomeScreenCustomization().isSkipWelcomeScreenEnabled()) {
                        screenId = getLogoutScreenId();
                    } else {
                        screenId = Controller.ScreenID.LOGIN_SCREEN_ID;
                    }
                } else {
                    screenId = Controller.ScreenID.LOGIN_SCREEN_ID;
                }
            }
            return screenId;
        }
    }

    /**
     * Listener used to receive the LogoutTriggers and to perform the logout
     * depending on the cause.
     */
    private class LogoutTriggerListener implements BusSubscriber {

        /**
         * Returns false: the listener does not ask for main-thread delivery, so the logout steps,
         * screen calls included, may run on whatever thread the bus uses.
         */
        @Override
        public boolean isMainThreadRequired() {
            return false;
        }

        @Override
        public void onBusMessage(BusMessage message) {

            // Messages of any other type are ignored.
            if (message instanceof LogoutTrigger) {
                LogoutTrigger trigger = (LogoutTrigger)message;
                AppLogger.debug(LOG_TAG, () -> "Received LogoutTrigger, Cause: " + trigger.getCause());
                Configuration configuration = controller.getConfiguration();
                // Checked before the cause, so while a credentials check is pending every trigger,
                // UserDisabled and UserDeleted included, is dropped and nothing keeps it for
                // later.
                if (configuration.isCredCheckPending()) {
                    // Nothing to do while a credentials check is pending
                    return;
                }
                // UserDisabled and UserDeleted set their flag and log out at once. Any other cause
                // logs out only when isLoginAccountFlag is false. The unqualified logout calls
                // resolve to the outer manager's methods.
                if (trigger.getCause() == AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled) {
                    configuration.setUserDisabled(true);
                    logoutIfNotRestricted();
                }
                else if (trigger.getCause() == AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDeleted) {
                    configuration.setUserDeleted(true);
                    logoutToLoginScreen();
                }
                else {
                    if (!configuration.isLoginAccountFlag()) {
                        // Reads the same configuration through the outer controller; auth type 1
                        // additionally sets the bandwidth-related flag.
                        if (LogoutManager.this.controller.getConfiguration().getAuthType() == 1) {
                            configuration.setBandwidthRelatedFlag(true);
                        }
                        // Set before logoutForced, which reaches the manager's version and so also
                        // runs the LogoutAction.
                        configuration.setCredentialsDirty(true);
                        logoutForced();
                    }
                }
            }
        }
    }

    /**
     * The LogoutAction runs after the handler has cleared data and credentials and has shown a
     * screen or notification.
     */
    public void logoutForced() {
        logoutHandler.logoutForced();
        logoutCleaner.logout();
    }

    public void logoutToLoginScreen() {
        logoutHandler.logoutToLoginScreen();
    }

    public void logoutIfNotRestricted() {
        logoutHandler.logoutIfNotRestricted();
    }

    /**
     * Each call builds a new manager, and its constructor registers one more listener with the
     * bus.
     */
    public static LogoutManager create(Controller controller, LogoutAction logoutAction) {
        return new LogoutManager(controller, controller.getUiState(), logoutAction, AppServices.getDataService());
    }

    /**
     * Runs the same handler steps as logoutToLoginScreen.
     */
    public void logoutToScreen() { logoutHandler.logoutToScreen(); }
}
