/*
 * Runs the sign-in flow on a background thread and reports its outcome to a screen. startLogin
 * clears the stored validation key and starts a LoginThread. That thread checks the network,
 * authenticates, loads the profile, detects an account change, runs server-capability setup and
 * language handling, and then calls onLoginSuccess; any exception goes to onLoginFailed instead.
 * Both outcomes log an analytics LOGIN event, set the sync flag and close the progress dialog
 * recorded in the static progressId. On failure, HTTP-402 with no plan opens the subscription
 * screen, HTTP-403 goes to the disabled-user handler, and anything else shows a mapped error
 * message.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.Subscription2;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.ui.AuthScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.profile.ProfileModel;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiValidationStore;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.EventBus;

import app.messages.ErrorMessageMapper;
import app.messages.MessageResolver;
import app.store.Store;

import app.db.SourceRegistry;

public abstract class LoginController {

    private static final String TAG_LOG = "AuthenticationController";

    /**
     * This field is static, so all instances share it; it holds the id returned by the last
     * progress dialog, or -1 when none is showing.
     */
    private static int progressId = -1;

    /**
     * Runs when the server rejects the login with HTTP-403.
     */
    private Refreshable disabledUserHandler;

    /**
     * Optional terms-and-conditions step run during onLoginSuccess; it stays empty unless
     * setTermsTask receives a non-null task.
     */
    protected OptionalValue<AcceptTermsAndConditionsTaskI> termsTask = OptionalValue.empty();

    protected ScreenContext view;

    protected final MessageResolver strings;
    protected final Customization customization;
    protected final ScreenNavigator uiHelper;
    protected final Controller controller;
    protected final Configuration settings;
    protected final SourceRegistry accountManager;
    protected final OnUpdateListener syncManager;
    protected final Store preferences;

    private final DialogManager errorNotifier;
    protected PlatformFeatures networkMonitor;
    protected UserDataDeleter loginTask;

    public LoginController(ScreenContext view, Controller controller, OnUpdateListener syncManager,
                           Refreshable disabledUserHandler, DialogManager notifier) {
        this.view = view;
        this.controller = controller;
        this.settings = controller.getConfiguration();
        this.strings = controller.getCoreServices();
        this.customization = controller.getCustomization();
        this.uiHelper = controller.getUiState();
        this.accountManager = controller.getContentStore();
        this.networkMonitor = PlatformLocator.getResources();
        this.loginTask = PlatformLocator.createHelper(controller);
        this.syncManager = syncManager;
        // A null argument falls back to the default handler built by createDisabledUserHandler.
        this.disabledUserHandler = (disabledUserHandler != null) ? disabledUserHandler :
                createDisabledUserHandler();
        this.errorNotifier = notifier;
        preferences = controller.getNotifier();
    }

    private void showProgress(String message) {
        // Stores the new dialog id in the shared progressId and replaces any earlier one;
        // hideLoginProgress dismisses only the id stored here.
        progressId = uiHelper.showProgressDialog(view, message);
    }

    private Refreshable createDisabledUserHandler() {
        return () -> {
            String message;
            // OAuth2 credentials select a different text key; in both cases every ${APP_NAME}
            // placeholder is replaced with the app_name string.
            if (settings.createCredentialsProvider().isOAuth2()) {
                message = StringUtils.replaceAllOccurrences(strings.lookup("status_user_disabled_on_login_oauth"),
                        "${APP_NAME}", strings.lookup("app_name"));

            } else {
                message = StringUtils.replaceAllOccurrences(strings.lookup("status_user_disabled_on_login"),
                        "${APP_NAME}", strings.lookup("app_name"));
            }
            // An AuthScreen receives the text through setPassword; any other screen shows it
            // through the error notifier.
            if (view instanceof AuthScreen) {
                AppLogger.trace(TAG_LOG, () -> "destroy and recreate the login process");
                // Pass the messages back to the AuthScreen
                AuthScreen authScreen = (AuthScreen) view;
                authScreen.setPassword(message);
            } else {
                showLoginError(message);
            }
        };
    }

    private Refreshable getDisabledUserHandler() {
        if (disabledUserHandler == null) {
            disabledUserHandler = createDisabledUserHandler();
        }
        return disabledUserHandler;
    }

    private void hideLoginProgress() {
        // The -1 check makes repeated calls harmless: the first dismissal resets the id, so later
        // calls do nothing.
        if (progressId != -1) {
            uiHelper.dismissProgressDialog(view, progressId);
            progressId = -1;
        }
    }

    protected void showLoginError(String errorMessage) {
        errorNotifier.showMessage(view, errorMessage);

    }

    protected LoginThread createLoginThread() {
        return new LoginThread();
    }

    protected UserDataDeleter getLoginTask() {
        return loginTask;
    }

    /**
     * Returns at once; the result arrives later from the background thread through onLoginSuccess
     * or onLoginFailed.
     */
    public void startLogin() {

        // We clear the validation key to force the revalidation of the key
        SapiValidationStore.getInstance().clearValidationKey();
        // Run the login in a background thread to avoid blocking the UI
        LoginThread loginThread = createLoginThread();
        loginThread.start();
    }

    @Deprecated
    public void clearAccountData() {
        settings.createCredentialsProvider().clearCredentials();
    }

    public void runPendingTasks() {
        // Delegates to the helper obtained from PlatformLocator in the constructor, or to whatever
        // a subclass's getLoginTask returns.
        getLoginTask().resetUserData();
    }

    public void clearDiscardedFeatures() {
        DiscardedFeatureRepository.getInstance().resetFeatureStates();
    }

    /**
     * Verify if login has failed because payment is required.
     * In this case the user must subscribe to a plan
     */
    protected static boolean isPaymentRequired(Exception e) {
        if (e instanceof SapiException) {
            // Only a SapiException carries a code, so any other exception type counts as not
            // payment-required. For example, code HTTP-402 returns true and HTTP-403 returns
            // false.
            return ((SapiException) e).getCode().equals("HTTP-402");
        }
        return false;
    }

    protected static boolean isForbidden(Exception e) {
        if (e instanceof SapiException) {
            return ((SapiException) e).getCode().equals("HTTP-403");
        }
        return false;
    }

    public void setTermsTask(AcceptTermsAndConditionsTaskI task) {
        // A null task leaves termsTask empty, so onLoginSuccess skips the terms step.
        termsTask = OptionalValue.ofNullable(task);
    }

    /**
     * Each instance makes one login attempt, and run only calls doLogin. Subclasses can override
     * single steps such as runInitialSync or runAccountSetup.
     */
    protected class LoginThread extends Thread {

        private void announceLoginStart() {
            AppLogger.info(TAG_LOG, () -> "Login started");

            String message = strings.lookup("logging_in_message");
            showProgress(message);
        }

        protected void runInitialSync() {
            new UserLanguageHandler(controller).saveLanguageStatus(false);
        }

        public void doLogin() {

            // A missing network monitor skips this check. When the device is offline, the method
            // returns before the try block, so no progress dialog is shown, no analytics event is
            // logged and the save in the finally block does not run.
            if(networkMonitor != null && !networkMonitor.isNetworkConnected()) {
                String message = strings.lookup("login_signin_network_error");
                showLoginError(message);
                return;
            }

            try {

                settings.setSavedLogLevel(3);

                // retrieve old user id
                String oldId = settings.getProfileModel().getUserId();
                announceLoginStart();

                SapiClient syncProvider = createSyncProvider();
                syncProvider.authenticate();

                ProfileHelper profileHelper = createProfileHelper();
                ProfileModel profile = profileHelper.fetchProfileOrDefault();

                // The configured username is used first; a blank one falls back to the profile's
                // user id, and this value is what onLoginSuccess receives.
                String loggedInUserIdentifier = settings.getUsername();
                if (StringUtils.isBlank(settings.getUsername())) {
                    loggedInUserIdentifier = profile.getUserId();
                }

                // Account-change detection applies only to OAuth2 and needs both ids. For example,
                // old id u1 and profile id u2 set the user flag and schedule a save, while a null
                // on either side skips the check.
                if (settings.createCredentialsProvider().isOAuth2()  && oldId != null && profile.getUserId() != null) {
                    if (!oldId.equals(profile.getUserId())) {
                        // Account has changed
                        settings.setUserFlag(true);
                        settings.scheduleSave();
                    }
                }

                // Reset the sync flag
                settings.setSyncFlag(false);

                // ----------------------------------------------------------------
                // PERFORM POST LOGIN TASKS
                // ----------------------------------------------------------------
                runAccountSetup();
                // Both setup calls return before onLoginSuccess closes the progress dialog.
                runInitialSync();

                // login successful
                onLoginSuccess(loggedInUserIdentifier);

            } catch (SapiException e) {
                // onLoginFailed runs first, so for HTTP-403 the disabled-user handler has already
                // run before the logout trigger with cause UserDisabled is posted on the event
                // bus.
                onLoginFailed(e);
                if ("HTTP-403".equals(e.getCode())) {
                    AppLogger.debug(TAG_LOG, () -> "Sending message after 403 error");
                    EventBus.getInstance().post(
                            new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
                }
            } catch (Exception e) {
                // Every exception that is not a SapiException ends up here, including one thrown
                // out of the setup steps or out of onLoginSuccess.
                onLoginFailed(e);
            } finally {

                settings.isLockScreenWallpaperEnabled();

                // Saves on both the success path and the failure path of the try block.
                settings.scheduleSave();
            }
        }

        protected void runAccountSetup() {
            SubscriptionHandler subscriptionHandler = createAccountProvider();
            // Runs the server-capability check with both flags false, using a newly built
            // subscription handler.
            ServerCapsHandler handler = new ServerCapsHandler(controller, subscriptionHandler);
            handler.startServerCapsCheck(false, false);
        }

        @Override
        public void run() {
            doLogin();
        }
    }

    /**
     * Protected factory that subclasses can override; both account setup and the payment-required
     * branch of onLoginFailed use it.
     */
    protected SubscriptionHandler createAccountProvider() {
        return new SubscriptionHandler(settings);
    }

    public void onLoginSuccess(String loggedInUserIdentifier) {
        AppLogger.trace(TAG_LOG, () -> "performPostLoginTasks");

        // The finally block closes the progress dialog on every exit, including the early return
        // for a deleted user and any exception thrown here.
        try {

            // --------------------------------------------------------------------------------
            // Notify to monitoring that we have a successful login
            // --------------------------------------------------------------------------------
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.setValue(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_SUCCESSFUL);
            AnalyticsRegistry.monitor.logEventWithExtras(Event.LOGIN, extras);
            // The cast to RefreshCallback picks that overload of refreshAll without supplying a
            // callback.
            controller.getServices().refreshAll((ExternalServiceStore.RefreshCallback) null);
            new FamilyHubActionHandler(controller).refreshFamilyHub();

            if (termsTask.isPresent()) {
                AcceptTermsAndConditionsTaskI.Result result = termsTask.get().run();
                // USER_DELETED ends the success path here: the UI is not attached, credentials
                // stay marked dirty, and no refresh or timestamp is written.
                if (result == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
                    return;
                }
            }

            uiHelper.attach(view.getActivity2());
            // Read again from the controller; this local variable hides the settings field for the
            // rest of the method.
            Configuration settings = controller.getConfiguration();
            settings.setCredentialsDirty(false);

            syncManager.onRefresh();
            // Records the login time in epoch milliseconds under STORE_KEY_LAST_AUTH_TIMESTAMP.
            preferences.put("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.valueOf(System.currentTimeMillis()));
            PlatformLocator.getAutoImportScheduler().onFamilyLoaded();
        } finally {
            hideLoginProgress();
        }
    }

    protected SapiClient createSyncProvider() {
        return new SapiClient(settings);
    }

    protected void showSubscriptionScreen(final String errorMessage) {
        uiHelper.closeScreen(view);
        uiHelper.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, errorMessage, null);
    }

    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller);
    }

    protected void onLoginFailed(Exception exception) {

        AppLogger.error(TAG_LOG, () -> "Login failed: ", exception);

        // Set to true here, while a successful doLogin sets it to false before the post-login
        // tasks.
        settings.setSyncFlag(true);
        settings.scheduleSave();

        // --------------------------------------------------------------------------------
        // Notify to monitoring that we have a failure on login
        // --------------------------------------------------------------------------------
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_FAILED);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.LOGIN, extras);

        // NOTE: on 402 the user must subscribe
        if (isPaymentRequired(exception)) {
            try {
                SubscriptionHandler subscriptionHandler = createAccountProvider();
                Subscription2 plan;

                try {
                    // Error code SUB-1002 counts as having no plan. Any other SAPI error is
                    // rethrown to the outer catch, which only logs it and carries on with the
                    // generic handling below.
                    plan = subscriptionHandler.fetchCurrentSubscription();
                } catch (SapiException se) {
                    if (se.getCode().equals("SUB-1002")) {
                        plan = null;
                    } else {
                        throw se;
                    }
                }

                // Without a plan, the capability check runs, the subscription screen opens with
                // the paymentRequired key, and the method ends. A non-null plan falls through to
                // the normal error handling.
                if (plan == null) {
                    ServerCapsHandler handler = new ServerCapsHandler(controller, subscriptionHandler);
                    handler.startServerCapsCheck(false, false);
                    showSubscriptionScreen("paymentRequired");
                    hideLoginProgress();
                    return;
                }
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "error trying to get the current plan", e);
            }
        }

        // Dismissed here so both remaining branches run with the dialog already closed.
        hideLoginProgress();

        // HTTP-403 skips the mapped error message and leaves everything to the disabled-user
        // handler.
        if (isForbidden(exception)) {
            getDisabledUserHandler().refresh();
            return;
        }

        // Other failures are turned into user-facing text by ErrorMessageMapper using the string
        // resolver.
        String errorMessage = ErrorMessageMapper.errorToMessage(exception, strings);

        if (view instanceof AuthScreen) {
            AppLogger.trace(TAG_LOG, () -> "destroy and recreate the login process");
            // Pass the messages back to the AuthScreen
            AuthScreen authScreen = (AuthScreen) view;
            authScreen.setPassword(errorMessage);
        } else {
            showLoginError(errorMessage);
        }

    }

}
