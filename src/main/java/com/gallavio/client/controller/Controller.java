/*
 * Holds the application-wide collaborators passed to its constructor and hands them out through
 * getters, several of them under two or three names. A few helpers are built lazily on their first
 * get: the disk cache, the labels, the platform media helper, the refresh trigger and the LRU
 * cache. Labels, the platform helper and the refresh trigger come from protected factory methods
 * that a subclass can override. The constructor also builds the dialog presenter, the notification
 * controller and the bandwidth saver from the injected parts. Services, the logout manager and the
 * player holder stay null until their setters are called, and the global property map is static,
 * so every instance shares it.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import com.gallavio.android.ContentResolverHelper;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.logout.LogoutManager;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.source.ExcludedFoldersManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourceConfigurer;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.BitmapCache;
import com.gallavio.util.DiskCache;
import com.gallavio.util.MediaStore2;

import app.messages.MessageResolver;
import app.db.SourceRegistry;
import app.store.Store;
import app.sysinfo.SystemInformationRepository;
import app.di.ActivityClassProvider;

import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Central access point of the application: holds the configuration, the customizations and the
 * various managers used by the screens.
 */
public class Controller extends SelectionState {

    /**
     * Set once in the constructor and returned by getContentStore, getSourceRegistry and
     * getRefreshablePluginManager alike.
     */
    protected final SourceRegistry contentStore;
    /**
     * No constructor argument fills this, so getPlayerHolder returns null until setPlayerHolder
     * has been called.
     */
    private ServiceImportStatusTracker playerHolder;
    protected final Configuration       configuration;     // the configuration the application

    // Interface with the UI
    protected ScreenNavigator uiState;
    /**
     * Injected by the constructor and returned unchanged by getSources.
     */
    protected SourceConfigurer sources;

    // The manager of excluded folders
    private ExcludedFoldersManager mediaSourceManager;
    /**
     * Returned both by getUploadManager and by getMediaStorage, so the two names always give the
     * same repository.
     */
    private final PendingUploadRepository uploadManager;
    private final PendingDownloadRepository downloadManager;

    /**
     * Returned by getCoreServices, getLocalization and getMessageResolver, and also handed to the
     * BandwidthSaverController built in the constructor.
     */
    protected MessageResolver    coreServices;
    /**
     * Returned by both getNotifier and getStore.
     */
    private Store notifier;

    private ActivityClassProvider sessionStore;
    /**
     * Returned by both getAndroidContext and getContentResolverHelper.
     */
    private ContentResolverHelper androidContext;
    /**
     * getSystemInformation reads the cached value from this repository through getAppStatus.
     */
    private final SystemInformationRepository appStatus;

    public LogoutManager getIpHandler() {
        return ipHandler;
    }

    public void setIpHandler(LogoutManager ipHandler) {
        this.ipHandler = ipHandler;
    }

    /**
     * Only setIpHandler assigns this, so getIpHandler returns null until it has been called.
     */
    protected LogoutManager ipHandler;

    /**
     * Left null until getPlatformHelper fills it through createPlatformHelper.
     */
    protected MediaStore2 platformHelper;

    /**
     * Built in the constructor from the configuration, customization and message resolver given to
     * it.
     */
    protected BandwidthSaverController bandwidthSaver;

    protected Customization customization;
    protected final OnboardingCustomization onboardingCustomization;
    protected final SkipWelcomeScreenCustomization skipWelcomeScreenCustomization;

    /**
     * Built in the constructor as an OkDialogPresenter bound to uiState and to this controller.
     */
    protected final OkDialogPresenter syncController;

    /**
     * Static, so its entries are shared by every Controller and outlive any one instance; it is
     * created on the first getGlobalProperties call, and nothing in this class clears or replaces
     * it afterwards.
     */
    private static Map<GlobalProperty, String> globlalProperties;

    /**
     * Left null until getRefreshTrigger fills it through createRefreshTrigger.
     */
    protected RefreshTrigger refreshTrigger;

    public SourceRegistry getContentStore() {
        return contentStore;
    }

    public ServiceImportStatusTracker getPlayerHolder() {
        return playerHolder;
    }

    public SkipWelcomeScreenCustomization getSkipWelcomeScreenCustomization() {
        return skipWelcomeScreenCustomization;
    }

    public Store getNotifier() {
        return notifier;
    }

    /**
     * Keys of the static string map from getGlobalProperties; each constant maps to at most one
     * string value at a time.
     */
    public enum GlobalProperty {PENDING_FAMILY_INVITE_TOKEN, PENDING_EMAIL_VALIDATION_TOKEN, GOTO_SCREEN,
        JOIN_LABEL, JOIN_LABEL_SHOW_SHARED, JOIN_LABEL_TOKEN, JOIN_LABEL_NAME, JOIN_LABEL_SOURCE_TYPES,
        CLOSE_MAIN_SCREEN_ON_RESUME, UNSUPPORTED_COMMAND}

    public SystemInformationRepository getAppStatus() {
        return appStatus;
    }

    public ExcludedFoldersManager getMediaSourceManager() {
        return mediaSourceManager;
    }

    /**
     * Constants are identified by name. Adding one in the middle shifts the ordinal of every later
     * constant, which matters to any code that stores or compares ordinals.
     */
    public enum ScreenID {
        UNDEFINED_SCREEN_ID,                // no screen currently visited
        SPLASH_SCREEN_ID,
        LOGIN_SCREEN_ID,                    // the login screen
        SIGNUP_SCREEN_ID,                   // the signup screen
        EMAIL_REQUEST_SCREEN_ID,
        HOME_SCREEN_ID,                     // the home screen
        SETTINGS_SCREEN_ID,                 // the settings screen
        ABOUT_SCREEN_ID,                    // the about screen
        OPEN_ITEM_SCREEN_ID,                // the open item screen
        ALL_SOURCES_RESUME_SCREEN_ID,
        NOTIFICATION_SCREEN_ID,
        SELECTIVE_UPLOAD_SCREEN_ID,
        SERVICE_AUTHENTICATOR_SCREEN_ID,
        // screens for the development menu
        DEV_SETTINGS_SCREEN_ID,
        WELCOME_SCREEN_ID,
        ONBOARDING_SCREEN_ID,
        ACCOUNT_SETTINGS_SCREEN_ID,
        CHOOSE_SUBSCRIPTION_SCREEN_ID,
        LABEL_PICKER_SCREEN_ID,
        SAVE_TO_SCREEN_ID,
        RECEIVE_SHARE_SCREEN_ID,
        OAUTH2_WEBVIEW_SCREEN_ID,
        TRACK_PLAYBACK_QUESTION_SCREEN_ID,
        TERMS_OF_SERVICE_SCREEN_ID,
        DEBUG_TOOL_ID,
        ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID,
        WEB_VIEW_SCREEN_ID,
        SERVICE_SETTINGS_SCREEN_ID,
        SERVICE_VIEW_CONNECTION_SCREEN_ID,
        SECURE_STUFF_SCREEN_ID,
        WEBVIEW_ERROR_SCREEN_ID,
        MY_CONNECTIONS_SCREEN_ID,
        INVITE_FAMILY_MEMBERS_SCREEN_ID,
        INTRODUCE_YOURSELF_SCREEN_ID,
        BASIC_EDIT_PROFILE_SCREEN_ID,
        PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
        GET_CONTENT_FROM_SCREEN_ID,
        EXPAND_PHONE_SCREEN_ID,
        WATCHFOLDER_SELECTION_SCREEN_ID,
        SOURCE_FILTERED_VIEW_SCREEN_ID,
        CONTACTS_SCREEN_ID,
        @Deprecated SEARCH_SCREEN_ID,
        RESET_SCREEN_ID,
        LABELS_SCREEN,
        OPEN_COLLECTION_SCREEN_ID,
        CONFIGURATION_SCREEN_ID,
        COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
        COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
        ALBUM_COLLECTION_SCREEN_ID,
        SET_COLLECTION_SCREEN_ID,
        JOIN_ALBUM_COLLECTION_SCREEN_ID,
        JOIN_SET_COLLECTION_SCREEN_ID,
        MONTAGE_SCREEN_ID,
        LABEL_MEMBERS_SCREEN_ID,
        SHARED_LABEL_SCREEN_ID,
        PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,
        SMS_BACKUP_SCREEN,
        CALL_LOG_BACKUP_SCREEN,
        APP_LIST_BACKUP_SCREEN,
        FAMILY_INVITATION_INTERMEDIATE_SCREEN,
        PROMOTED_PLAN_SCREEN_ID,
        MOBILECONNECT_LOGIN_SCREEN,
        PRIVACY_WEBVIEW,
        APP_LIST_RESTORE_SCREEN,
        DOCS_SCREEN,
        MUSIC_SCREEN,
        SEARCH_SCREEN_GALLERY_ID,
        SEARCH_SCREEN_FILES_ID,
        FOLDERS_SEARCH_SCREEN,
        FOLDERS_PICKER,
        BLOG_SCREEN,
        FAMILY_SCREEN,
        FOLDER_LINKS_SCREEN_ID,
        FOLDER_SCREEN_ID,
        POTD_PREVIEW_SCREEN_ID,
        TV_PANEL_SCREEN_ID,
        PUZZLE_SCREEN_ID,
        MARKETING_FRAMES_SCREEN_ID,
        SELECT_DEVICE_BACKUP_SCREEN_ID,
        MANUAL_BACKUP_SCREEN_ID,
        SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID,
    }

    public OkDialogPresenter getSyncController() {
        return syncController;
    }

    /**
     * The declared type is BitmapCache, but the object is a DiskCache built from the
     * configuration's context on the first call. Later calls return that same instance.
     */
    public BitmapCache getUtils() {
        if (utils == null) {
            utils = new DiskCache(configuration.getContext());
        }

        return utils;
    }

    /**
     * Every caller gets the same mutable HashMap rather than a copy, so a value put by one screen
     * stays visible to all others until it is removed.
     */
    public static Map<GlobalProperty, String> getGlobalProperties() {
        if (globlalProperties == null) {
            globlalProperties = new HashMap<>();
        }
        return globlalProperties;
    }

    public ScreenNavigator getUiState() {
        return uiState;
    }

    /*
     * The same collaborators under the names that the callers use for them.
     */

    public ScreenNavigator getDisplayManager() {
        return uiState;
    }

    public ScreenNavigator getScreenNavigator() {
        return uiState;
    }

    public MessageResolver getLocalization() {
        return coreServices;
    }

    public MessageResolver getMessageResolver() {
        return coreServices;
    }

    public SourceRegistry getSourceRegistry() {
        return contentStore;
    }

    public SourceRegistry getRefreshablePluginManager() {
        return contentStore;
    }

    public Store getStore() {
        return notifier;
    }

    public PendingUploadRepository getMediaStorage() {
        return uploadManager;
    }

    public ContentResolverHelper getContentResolverHelper() {
        return androidContext;
    }

    public SystemInformationRepository getSystemInformationRepository() {
        return appStatus;
    }

    /**
     * The returned controller is created in the constructor with this Controller as its argument.
     */
    public NotificationController getNotificationController() {
        return controller;
    }

    public ExternalServiceStore getServices() {
        return services;
    }

    /**
     * Stays null until setServices is called.
     */
    protected ExternalServiceStore services;
    private DiskCache utils;

    /**
     * On the first call the labels come from createLabels, so a subclass that overrides the
     * factory decides which Labels implementation every caller shares.
     */
    public Labels getLabels() {
        if (this.labels == null) {
            this.labels = createLabels();
        }
        return labels;
    }

    protected Labels labels;

    private LruCache<String, Object> lruCache;

    /**
     * Items whose preview-ready notice was already shown, so it is shown once per item.
     */
    private final Set<Long> notifiedPreviews = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Items whose face detection status was already handled, so each is handled once.
     */
    private final Set<Long> handledItemIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Returns the live synchronized set rather than a copy. Single calls such as add or contains
     * are synchronized, but iterating it requires holding the set's own lock, as
     * Collections.synchronizedSet requires.
     */
    public Set<Long> getNotifiedPreviews() {
        return notifiedPreviews;
    }

    public Set<Long> getHandledItemIds() {
        return handledItemIds;
    }

    /**
     * Gets the Controller singleton
     *
     * @return the Controller
     */
    public static Controller getInstance() {
        // The instance is whatever PlatformLocator registered, so this method builds nothing
        // itself and gives the same object as PlatformLocator.getController.
        return PlatformLocator.getController();
    }

    public MessageResolver getCoreServices() {
        return coreServices;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public SourceConfigurer getSources() {
        return sources;
    }

    /**
     * Stores every injected collaborator, then builds the three controllers that depend on them.
     * Those three are built last because they read fields assigned just above.
     */
    public Controller(Configuration configuration,
                         Customization customization,
                         OnboardingCustomization onboardingCustomization,
                         SkipWelcomeScreenCustomization skipWelcomeScreenCustomization,
                         MessageResolver coreServices,
                         SourceRegistry contentStore, ScreenNavigator uiState,
                         SourceConfigurer sources,
                         ExcludedFoldersManager mediaSourceManager,
                         PendingUploadRepository uploadManager,
                         PendingDownloadRepository downloadManager,
                         Store notifier, ActivityClassProvider sessionStore,
                         ContentResolverHelper androidContext, SystemInformationRepository appStatus) {
        this.configuration = configuration;
        this.customization = customization;
        this.onboardingCustomization = onboardingCustomization;
        this.skipWelcomeScreenCustomization = skipWelcomeScreenCustomization;
        this.coreServices = coreServices;
        this.contentStore = contentStore;
        this.uiState = uiState;
        this.sources = sources;
        this.mediaSourceManager = mediaSourceManager;
        this.uploadManager = uploadManager;
        this.downloadManager = downloadManager;
        this.notifier = notifier;
        this.sessionStore = sessionStore;
        this.androidContext = androidContext;
        this.appStatus = appStatus;
        // This controller is handed out while its constructor is still running, so subclass fields
        // are not yet set when these objects receive it.
        this.syncController = new OkDialogPresenter(uiState, this);
        this.controller = new NotificationController(this);
        this.bandwidthSaver = new BandwidthSaverController(configuration, customization, coreServices);
    }

    public void setServices(ExternalServiceStore services) {
        this.services = services;
    }

    /**
     * Overridable factory used once, by the first getLabels call.
     */
    protected Labels createLabels() {
        return new Labels();
    }

    /**
     * Overridable factory used once, by the first getPlatformHelper call; the default asks
     * PlatformLocator for its media utilities.
     */
    protected MediaStore2 createPlatformHelper() {
        return PlatformLocator.getMediaUtils();
    }

    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this);
    }

    /**
     * The first call creates the helper through createPlatformHelper and caches it; every later
     * call returns that cached helper.
     */
    public MediaStore2 getPlatformHelper() {
        if (platformHelper == null) {
            platformHelper = createPlatformHelper();
        }
        return platformHelper;
    }

    public OnboardingCustomization getOnboardingCustomization() {
        return onboardingCustomization;
    }

    public PendingDownloadRepository getDownloadManager() {
        return downloadManager;
    }

    public PendingUploadRepository getUploadManager() {
        return uploadManager;
    }

    /**
     * Get the SessionStore.
     * @return the SessionStore.
     */
    public ActivityClassProvider getSessionStore() {
        return sessionStore;
    }

    public BandwidthSaverController getBandwidthSaver() {
        return bandwidthSaver;
    }

    /**
     * Android's LruCache counts each entry as size 1 unless sizeOf is overridden, and this plain
     * instance does not override it. So the bound of 4 * 1024 * 1024 means 4,194,304 entries, not
     * bytes.
     */
    public LruCache<String, Object> getLruCache() {
        if (lruCache == null) {
            lruCache = new LruCache<String, Object>(4 * 1024 * 1024);
        }
        return lruCache;
    }

    /**
     * Get the AndroidContext.
     *
     * @return the AndroidContext
     */
    public ContentResolverHelper getAndroidContext() {
        return androidContext;
    }

    /**
     * Blocks the calling thread until the repository's cached value is delivered. When that value
     * is null a fresh default SystemInformation is returned instead, so callers never receive
     * null.
     */
    public SystemInformation getSystemInformation() {
        SystemInformation systemInformation = getAppStatus().getCached().blockingGet();
        if (systemInformation == null) {
            systemInformation = new SystemInformation();
        }
        return systemInformation;
    }

    /**
     * The first call builds the trigger through createRefreshTrigger, passing this controller;
     * later calls reuse it.
     */
    public RefreshTrigger getRefreshTrigger() {
        if (refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    public void setPlayerHolder(ServiceImportStatusTracker playerHolder) {
        this.playerHolder = playerHolder;
    }
}
