/*
 * Backs a credentials screen. It fills the view from stored configuration and credentials, then
 * validates what the user typed. When the server URL or username differs from what is stored, or a
 * credential check is pending, it saves the new values and starts a login through a
 * LoginController that is created on first use. The view, configuration and credentials provider
 * are shared by all methods, and the static pending screen ID is shared by every instance.
 * Subclasses call rememberScreen to register the screen and restoreScreen later to bring it back.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.CredentialsScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.auth.UserCredentials;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

public abstract class AccountScreenBaseController implements OnUpdateListener {

    protected CredentialsScreen view = null;
    protected Controller controller = null;
    protected Configuration configuration = null;
    protected Customization customization = null;
    protected OnboardingCustomization onboardingCustomization = null;
    protected SkipWelcomeScreenCustomization skipWelcomeCustomization = null;

    private MessageResolver strings = null;

    protected ScreenNavigator screenManager = null;
    protected PlatformFeatures networkStatus = null;

    /**
     * Static, so one registration slot is shared by every controller instance; -1 means nothing is
     * registered, and restoreScreen then does nothing.
     */
    private static int pendingScreenId = -1;

    private final DialogManager messenger;

    protected AuthMethod credentialsStore;

    protected LoginController syncTask;

    public AccountScreenBaseController(Controller controller, CredentialsScreen view,
                                       PlatformFeatures networkStatus, DialogManager messenger) {
        this.controller = controller;
        this.view = view;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.onboardingCustomization = controller.getOnboardingCustomization();
        this.skipWelcomeCustomization = controller.getSkipWelcomeScreenCustomization();
        this.strings = controller.getCoreServices();
        controller.getContentStore();
        this.screenManager = controller.getUiState();
        this.networkStatus = networkStatus;

        // When the provider has no stored credentials, the customization's auth type is copied
        // into the configuration, so the first login uses it.
        credentialsStore = configuration.createCredentialsProvider();
        UserCredentials credentials = credentialsStore.getCredentials();
        if (credentials == null) {
            int authType = customization.getAuthType();
            configuration.setAuthType(authType);
        }

        this.messenger = messenger;
    }

    /**
     * Falls back to an empty string instead of null, so login and hasAccountChanged can call
     * equals on the result without a null check.
     */
    private String getServerUrl() {
        return configuration.getBrowserUrl() != null ? configuration.getBrowserUrl() : "";
    }

    /**
     * Uses the same empty-string fallback when either the credentials object or its username is
     * missing.
     */
    private String getUsername() {
        UserCredentials credentials = credentialsStore.getCredentials();
        return credentials != null && credentials.getUsername() != null ? credentials.getUsername() : "";
    }

    @Override
    public void onRefresh() {
        view.clear();
    }

    /**
     * Does nothing when the view is null; the third value goes into the password field.
     */
    protected void showCredentials(String serverUrl, String username, String clientToken) {
        if (view != null) {
            view.setServerUrl(serverUrl);
            view.setUsername(username);
            view.setPassword(clientToken);
        }
    }

    /**
     * Runs in order: account-state reset, trimming, validation with an early return and a user
     * message, then a change check. Values are saved and a login starts only when something
     * changed. Example: if the stored URL and username equal the typed ones and no check is
     * pending, nothing is saved and no login starts, even if the password differs.
     */
    protected void login(String serverUrl, String username, String clientToken) {

        resetAccountStateIfNeeded();

        AppLogger.info("AccountScreenController", () -> "Logging in...");

        // Trimming comes before the blank and URL checks, so a field holding only spaces counts as
        // blank and is rejected with login_failed_empty_params.
        if (serverUrl != null) serverUrl = serverUrl.trim();
        if (username != null) username = username.trim();
        if (clientToken != null) clientToken = clientToken.trim();

        boolean validParameters = true;
        if (StringUtils.isBlank(username)
                || StringUtils.isBlank(clientToken)
                || StringUtils.isBlank(serverUrl)) {
            validParameters = false;
        }

        if (!validParameters) {
            showMessage(strings.lookup("login_failed_empty_params"));
            return;
        } else {
            if (!StringUtils.isHttpUrl(serverUrl)) {
                showMessage(strings.lookup("status_invalid_url"));
                return;
            }
        }

        String oldServerUrl = getServerUrl();
        String oldUsername = getUsername();

        if (configuration.isCredCheckPending() ||
                !oldServerUrl.equals(serverUrl) ||
                !oldUsername.equals(username)) {

            // An update means a non-blank username was already stored. For a first login both
            // change flags stay false and only the deprecated user ID is compared. Example: stored
            // user1 and typed user2 sets the user flag; stored user1 and typed user1 with a new
            // URL sets it too.
            final boolean isCredUpdate = StringUtils.isNotBlank(oldUsername.trim());
            final boolean isUserIdChanged =
                    isCredUpdate ? !oldUsername.equals(username) : false;
            final boolean isServerUrlChanged =
                    isCredUpdate ? !oldServerUrl.equals(serverUrl) : false;

            if (isCredUpdate) {

                if (isUserIdChanged || isServerUrlChanged) {
                    configuration.setUserFlag(true);
                }
            } else {
                // It is a new login (not an update).

                final String lastUserLoggedIn = configuration.getUserIdDeprecated();
                // A blank previous ID never sets the flag, so a first login with no earlier user
                // leaves the flag as it was.
                if (StringUtils.isNotBlank(lastUserLoggedIn)) {
                    if (!lastUserLoggedIn.equals(username)) {
                        configuration.setUserFlag(true);
                    }
                }
            }

            configuration.setBrowserUrl(serverUrl);

            configuration.setServerDevInf(null);

            configuration.scheduleSave();

            UserCredentials credentials = credentialsStore.getCredentials();
            credentials.setUsername(username);
            credentials.setPassword(clientToken);
            credentialsStore.setCredentials(credentials);

            // The credentials are stored before the login starts, so the login session reads the
            // new values.
            getSyncTask().startLogin();
        } else {
            if (AppLogger.isLoggable(2)){AppLogger.debug("AccountScreenController", "No need to authenticate");}
        }
    }

    /**
     * Overwrites any earlier registration; the ID stays in the static slot until restoreScreen
     * uses it.
     */
    protected void rememberScreen(String tag) {
        pendingScreenId = screenManager.registerScreen(view, tag);
    }

    /**
     * A target is chosen only from the login or sign-up screen, when there is an onboarding flow
     * and skip-welcome is off. It is the onboarding screen when onboarding is feature-oriented,
     * otherwise the welcome screen. Every other case returns UNDEFINED_SCREEN_ID, which
     * LoginScreenController treats as no navigation.
     */
    protected Controller.ScreenID getLoginTargetScreen() {

        Controller.ScreenID previousScreenId = view.getScreenId();
        Controller.ScreenID nextScreenId = Controller.ScreenID.UNDEFINED_SCREEN_ID;
        switch (previousScreenId) {
            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:
                if (customization.hasOnboardingFlow() && !skipWelcomeCustomization.isSkipWelcomeScreenEnabled()) {
                    if (onboardingCustomization.isOnboardingFeatureOriented())
                        nextScreenId = Controller.ScreenID.ONBOARDING_SCREEN_ID;
                    else
                        nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
                }
                break;
            default:
                break;
        }
        return nextScreenId;
    }

    public boolean hasAccountChanged() {
        String currentAccount = view.getServerUrl();
        // The username is read through view.getUsername, which matches showCredentials storing it
        // with setUsername.
        String currentEmail = view.getUsername();

        String accountInfo = getServerUrl();
        // Both URLs go through StringUtils.getServerUrl before comparison, so stored and typed
        // values are compared after the same transformation. The username is compared exactly as
        // the view returns it, without trimming.
        accountInfo = StringUtils.getServerUrl(accountInfo);
        currentAccount = StringUtils.getServerUrl(currentAccount);
        
        if (!accountInfo.equals(currentAccount)) {
            return true;
        }
        
        String userInfo = getUsername();
        if (!userInfo.equals(currentEmail)) {
            return true;
        }
        
        return false;
    }

    /**
     * The URL is passed from configuration unchanged, and the username falls back to the
     * customization default when none is stored. The password field always gets the customization
     * default, never the stored password.
     */
    public void loadCredentials() {
        UserCredentials credentials = credentialsStore.getCredentials();
        showCredentials(configuration.getBrowserUrl(),
                credentials != null && credentials.getUsername() != null
                        ? credentials.getUsername()
                        : customization.getDefaultUsername(),
                customization.getDefaultPassword());
    }

    /**
     * Sends the view's current fields through login, so the same validation and change check
     * apply; with no view it only logs an error.
     */
    public void saveAccount() {
        if (view != null) {
            login(view.getServerUrl(),
                    view.getUsername(),
                    view.getPassword());
        } else {
            AppLogger.error("AccountScreenController", "Cannot save, account screen is null");
        }
    }

    /**
     * Clears the slot after restoring, so a second call does nothing until rememberScreen runs
     * again.
     */
    protected void restoreScreen() {
        if (pendingScreenId != -1) {
            screenManager.restoreRegisteredScreen(view, pendingScreenId);
            pendingScreenId = -1;
        }
    }

    protected MessageResolver getStrings() {
        return strings;
    }

    /**
     * Called first in login. When cast is supported and the auth type is 2, the roaming saver is
     * set to 1 and a save is scheduled.
     */
    protected void resetAccountStateIfNeeded() {
        if (networkStatus.isCastSupported() && configuration.getAuthType() == 2) {
            configuration.setRoamingSaver(1);
            configuration.scheduleSave();
        }
    }

    protected void showMessage(String message) {
        messenger.showMessage(view, message);
    }

    /**
     * Created once on first use and then reused; the session receives this controller, an
     * OnUpdateListener whose onRefresh clears the view.
     */
    protected LoginController getSyncTask() {
        if (syncTask == null) {
            syncTask = PlatformLocator.createSession(view, controller, this, PlatformLocator.getScheduler());
        }
        return syncTask;
    }
}
