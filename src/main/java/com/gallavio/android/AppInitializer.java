/*
 * Builds and wires the application's runtime as a process-wide singleton made of a static
 * application context and a lazily created instance guarded by a lock. The first getInstance or
 * getInstanceForContext call runs init. init first calls initComponents, which creates the
 * customization, platform environment, file logging, crash handler, localization, source registry,
 * configuration and Controller, then hooks plugins, handlers and services onto that controller.
 * init then starts the timer, network observers, quota publishing, upload and download triggers,
 * notification managers and core sync services, and posts the periodic worker scheduling to the
 * main thread. Afterwards the getters hand out the objects built here, and the wifi lock methods
 * can also be called from outside.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.FamilyMembersFragment;
import com.gallavio.android.activities.view.FilesViewFragment;
import com.gallavio.android.activities.view.GalleryViewFragment;
import com.gallavio.android.mediastore.MediaStoreProvider;
import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.android.media.audio.AudioMediaFactory;
import com.gallavio.android.thumbnail.FileThumbnailFactory;
import com.gallavio.android.picturethumbs.PictureMediaTypePlugin;
import com.gallavio.android.videothumbs.VideoMediaTypePlugin;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.android.widget.notification.TransferNotificationManager;
import com.gallavio.android.widget.notification.TransferNotificationManager2;
import com.gallavio.android.work.devicestorage.DeviceStorageWorker;
import com.gallavio.android.work.featurehint.FeatureHintWorker;
import com.gallavio.android.work.featurehint.RemoteFeatureHintCheckWorker;
import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingNotifier;
import com.gallavio.android.work.media.transfer.TransferNetworkWakeUp;
import com.gallavio.android.work.media.transfer.download.DownloadService;
import com.gallavio.android.work.media.transfer.upload.UploadService;
import com.gallavio.android.work.picoftheday.PicOfTheDayWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.android.work.snapshot.SnapshotBackupScheduler;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.account.QuotaNotifier;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.HttpClientProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyStateListener;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.ServiceImportStatusTracker;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.logout.LogoutManager;
import com.gallavio.client.controller.logout.ServerLogoutAction;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.FamilyItemNotifier;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.source.ExcludedFoldersManager;
import com.gallavio.client.source.LabelChangeNotifier;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.http.HttpConnectionFactory;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFiles;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.timer.TimerHandler;
import com.gallavio.sapi.client.ClientProvider;
import com.gallavio.sapi.client.RetrofitServiceFactory;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.systeminformation.sapi.SystemInformationRepository;
import com.gallavio.systeminformation.sapi.SystemInformationService;
import com.gallavio.transfer.TransferService2;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.LocalFile;
import com.gallavio.util.LogMultiplexer;
import com.gallavio.util.Sha256Kt;
import com.gallavio.util.SyncLogWriter;
import com.gallavio.util.bus.BusRegistry;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.swrve.sdk.SwrveIdentityResponse;
import com.swrve.sdk.SwrveSDK;

import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;
import app.network.constraint.ConfigNetworkConstraintProvider;
import app.network.constraint.RoamingConstraintProvider;
import app.db.SourceRegistry;
import upgrade.TranscodingUpgrader;
import watch.folder.WatchFolderItemSync;
import app.di.BlogActivityClassProvider;
import app.di.ServiceFactory;
import app.emailvalidation.MissingEmailHandler;
import app.core.services.AppServices;
import app.store.SharedStore;
import app.sysinfo.CachedSystemInformationRepository;
import app.terms.MissingTermsAndConditionsHandler;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * This is the main initialization class for the application. This code should
 * only contain initialization code. 
 */
public class AppInitializer {

    /**
     * Shared instance. isInitialized reads it without any lock, and only getOrCreateInstance
     * writes it, while holding instanceLock.
     */
    private static AppInitializer instance;
    
    /**
     * Monitor for creating or replacing the instance. It is separate from the synchronized init
     * and initComponents methods, which lock on the instance itself.
     */
    private static final Object instanceLock = new Object();

    /**
     * Loaded from stored preferences in initComponents and then bound to the controller through
     * initialize. Most later steps read their flags and the user id from it.
     */
    private AndroidConfiguration configuration;
    private SyncLock syncLock;
    /**
     * Stays null until initComponents constructs it. getOrCreateInstance relies on that null to
     * spot an instance that is still being built.
     */
    private Controller controller;
    /**
     * Source registry built over the media store provider. It receives the controller once that
     * exists, then gets the folders source, the family plugin and every source id listed by the
     * customization.
     */
    private SourceRegistry pluginManager;
    private AndroidLocalization localization;
    private AndroidCustomization customization;
    private AndroidDisplayManager displayManager;
    
    // Provider of uri based on local identifiers
    private MediaStoreUris mediaStoreUris;
    /**
     * Declared as the interface type but always built as a WatchFolderItemSync.
     */
    private ExcludedFoldersManager excludedFoldersManager;
    private SharedStore sharedStore;
    private LabelChangeNotifier labelChangeNotifier;
    private SyncHelper syncHelper; // helper class for sync related updates
    /**
     * Always holds an application context, because setApplicationContext stores
     * context.getApplicationContext(). It is set once, either explicitly or by the first
     * getOrCreateInstance call.
     */
    private static Context appContext;
    /**
     * Created lazily by acquireWifiLock and reused after that; null means no lock has been
     * requested yet.
     */
    private WifiManager.WifiLock wifiLock = null;

    private IllicitItemMessageHandler illicitItemHandler;
    private InfectedItemMessageHandler infectedItemHandler;

    /**
     * Registered on the bus for two message classes, family model changes and added family items.
     */
    private FamilyItemNotifier familyItemNotifier;
    private MissingEmailHandler missingEmailHandler;
    private MissingTermsAndConditionsHandler missingTermsHandler;

    /**
     * Watches the log file by folder and name; its listener closes the file writer created in
     * initLogging.
     */
    private FileNameWatcher logWatcher;

    /**
     * Set partway through init, after components, timer, sync lock, HTTP provider and wifi lock.
     * The upgrades, subscriptions and startup work run after it is true, so isInitialized can
     * already report true while those steps are still running.
     */
    private boolean initialized = false;
    
    /**
     * Built by TransferComponentFactory and subscribed during init; the upload and download
     * triggers each have their own network listener.
     */
    private TransferService2 uploadTransfer;
    private TransferService2 downloadTransfer;

    /**
     * Private, so instances only come from getOrCreateInstance.
     */
    private AppInitializer() {
    }

    /**
     * Pushes the ids of the currently active sources to the platform refresh scheduler. It runs
     * among the startup tasks, after setupPlugins has added the sources.
     */
    private void reportPlugins() {
        // Report the active plugins
        ArrayList<Integer> activeIds = pluginManager.getActiveSourceIds();
        PlatformLocator.getRefreshScheduler().onSelectionChanged(activeIds);
    }

    /**
     * Stores the static context on first use, then creates and initializes the instance under
     * instanceLock. Because the monitor is reentrant, a nested call on the same thread can reach
     * this point while init is still inside initComponents. Then the instance exists but its
     * controller is still null, so the error is logged and a new instance is built and
     * initialized, replacing the field.
     */
    private static AppInitializer getOrCreateInstance(Context context) {
        // Now initialize the instance
        synchronized (instanceLock) {
            if (appContext == null) {
                setApplicationContext(context);
            }
            if (instance == null) {
                instance = new AppInitializer();
                instance.init(context);
            } else if (instance.getController() == null) {
                AppLogger.error("AppInitializer", () -> "You cannot get the controller via Controller.getInstance() while you are creating it.");
                instance = new AppInitializer();
                instance.init(context);
            }
        }
        return instance;
    }

    /**
     * Same path as getInstance, except that when no context is stored yet it takes the given one,
     * so it works before setApplicationContext has been called.
     */
    @Deprecated
    public static AppInitializer getInstanceForContext(Context context) {
        return getOrCreateInstance(context);
    }

    /**
     * Schedules the lock screen worker only when the configuration enables lock screen wallpaper;
     * otherwise nothing is scheduled.
     */
    private void scheduleLockScreen(Context ctx) {
        if (configuration.isLockScreenWallpaper()) {
            LockScreenWorker.scheduleWork(ctx);
        }
    }

    /**
     * Builds the log pipeline: a multiplexer with one size-limited file writer under the data
     * directory's logs folder, and a watcher whose listener closes that writer. Then it starts
     * AppLogger. The info lines at the end need AppLogger to be started already, and
     * initComponents calls this before anything else that logs.
     */
    private void initLogging(Context context) {

        LogMultiplexer dispatcher = new LogMultiplexer();

        StringBuilder folder = new StringBuilder();
        // Example: with data directory D and separator "/", the folder is "D/logs/", and the file
        // later reported is "D/logs/synclog.txt".
        folder.append(getDataDirectory(context)).append(LocalFile.getSeparator()).append("logs").append(LocalFile.getSeparator());

        try {
            LocalFile dir = new LocalFile(folder.toString());
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception ioe) {
            // Do nothing. If something is not working the log will not be written
            // into the file.
        }

        boolean sdCardExist = PlatformLocator.getFileSystem().isMemoryCardPresent();

        // Write logs into a file
        String fileName = "synclog.txt";
        SyncLogWriter fw = new SyncLogWriter(folder.toString(), fileName);

        // The log file is disabled if the memory card is present.
        fw.setEnabled(!sdCardExist);

        // Limit the log file to 256kb
        fw.setMaxSize(256 * 1024);
        dispatcher.addTarget(fw);

        // The listener captures the effectively final fw, so a notification always closes this
        // exact writer.
        logWatcher = new FileNameWatcher(folder.toString(), fileName);
        logWatcher.setListener(() -> {
            if (fw != null) {
                fw.close();
            }
        });
        logWatcher.startWatching();

        // Starts the log
        AppLogger.init(dispatcher, 1);

        // Force the trace level when configured
        if(customization.isForceTraceLog()) {
            // Overrides the level passed to init just above and locks it.
            AppLogger.setLevelAndLock(3);
        }

        AppLogger.info("AppInitializer", () -> "Memory card present: " + sdCardExist);
        AppLogger.info("AppInitializer", () -> "Log file created into: " + folder + fileName);
    }

    /**
     * Get the initialized AppInitializer or create/initialize it if necessary
     *
     * @return Current AppInitializer.
     */
    public static AppInitializer getInstance() {
        // Requires a context stored by setApplicationContext or getInstanceForContext. Without one
        // it throws IllegalStateException instead of building components with no context.
        if (appContext == null) {
            throw new IllegalStateException("null context, call preInit with valid application context first");
        }
        return getOrCreateInstance(appContext);
    }


    /**
     * Identifies the user to the Swrve SDK by the configuration's user id. A null id makes
     * requireNonNull throw, and that, like any other synchronous failure, is only logged. The
     * result arrives later through the callback, and both success and error are only logged.
     */
    private void initSwrve() {
        try {
            AppLogger.info("AppInitializer", () -> "Initializing swrve sdk");
            SwrveSDK.identify(Objects.requireNonNull(configuration.getUserId()), new SwrveIdentityResponse() {
                @Override
                public void onSuccess(String status, String identity) {
                    AppLogger.info("AppInitializer", () -> "Swrve sdk correctly initialized");
                }

                @Override
                public void onError(int code, String error) {
                    AppLogger.error("AppInitializer", () -> "Swrve sdk initialization failed: " + error);
                }
            });
        } catch (Exception e) {
            AppLogger.error("AppInitializer", () -> "Swrve identification failed.");
        }
    }


    /**
     * Creates the external service store over the controller and hands it back to that same
     * controller, so it can only run after the controller exists.
     */
    private void registerServices() {
        ExternalServiceStore serviceStore = new ExternalServiceStore(controller);
        controller.setServices(serviceStore);
    }

    /**
     * Startup work that init posts to the main thread: snapshot backup, source report, watch
     * folder start, then the periodic workers. An exception in any step skips the remaining steps
     * and goes to DisposableUtils.LOG_ERROR.
     */
    private void runStartupTasks(Context ctx) {
        startSnapshotWorker(ctx);
        reportPlugins();
        startWatchfolderController(ctx);

        scheduleLockScreen(ctx);
        schedulePicOfTheDay(ctx);
        scheduleDeviceStorage(ctx);
        scheduleFeatureHints(ctx);
        scheduleFeatureHintCheck(ctx);
        schedulePuzzleNotification(ctx);
    }

    /**
     * Stores the application context derived from the argument; a null argument throws
     * NullPointerException.
     */
    public static void setApplicationContext(Context context) {
        AppInitializer.appContext = context.getApplicationContext();
    };
    
    /**
     * Rather than checking if AppInitializer is null, check if it's initialized.
     * init() can find itself reentrant, and it will get only a non-null but uninitialized object  
     */
    public static boolean isInitialized() {
        // Reads both fields without a lock. It returns true once init has set the flag, which
        // happens before init finishes, and false while no instance exists or init is still
        // building components.
        return instance != null && instance.initialized;
    }

    private void schedulePicOfTheDay(Context ctx) {
        PicOfTheDayWorker.schedule(ctx);
    }

    private void schedulePuzzleNotification(Context ctx) {
        PuzzleNotificationWorker.schedule(ctx);
    }

    private void scheduleFeatureHintCheck(Context ctx) {
        RemoteFeatureHintCheckWorker.schedule(ctx);
    }

    /**
     * Builds the snapshot backup scheduler for this context and asks it to schedule its work.
     */
    private void startSnapshotWorker(Context ctx) {
        SnapshotBackupScheduler sbs = SnapshotBackupScheduler.create(ctx);
        sbs.schedule();
    }

    // Tints the platform overscroll drawables with the accent color
    private void applyOverscrollColor(final Context context) {
        new Thread() {

            @Override
            public void run() {
                try {

                    // Looks up the framework overscroll glow and edge drawables by name in the
                    // android package. If either name is missing, the id is 0 and getDrawable
                    // throws, and the empty catch then skips the tint entirely.
                    int glow_id = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");

                    int edge_id = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");

                    Drawable androidGlow = context.getResources().getDrawable(glow_id);
                    Drawable androidEdge = context.getResources().getDrawable(edge_id);

                    // Both drawables get the same accent filter, which TintHelper builds once and
                    // then reuses.
                    androidGlow.setColorFilter(TintHelper.getInstance(context).getAccentColorFilter());
                    androidEdge.setColorFilter(TintHelper.getInstance(context).getAccentColorFilter());
                } catch (Exception e) {

                }
            }
        }.run();
    }

    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    public Controller getController() {
        return controller;
    }
    
    /**
     * Casts the controller's UI state to AndroidDisplayManager, the type passed to the controller
     * in initComponents.
     */
    public AndroidDisplayManager getCurrentActivity() {
        return controller != null ? (AndroidDisplayManager) controller.getUiState() : null; // null if the controller has not been created yet
    }

    public MessageResolver getLocalization() {
        return localization;
    }

    public SourceRegistry getPluginManager() {
        return pluginManager;
    }

    public SyncLock getSyncLock() {
        return syncLock;
    }

    /**
     * The data directory is the cache directory path from ViewUtils. Both initLogging and
     * createPrivateDirectory use it, so the logs folder lives under the cache directory.
     */
    private String getDataDirectory(Context context) {
        String directory;

        directory = ViewUtils.getCacheDirPath(context);
        AppLogger.debug("AppInitializer", () -> "Required data directory is " + directory);
        
        return directory;
    }

    /**
     * Initialize the controller and the application components.
     */
    private synchronized void init(Context context) {
        // Makes any repeated call on an already initialized instance, including a reentrant one on
        // the same thread, a no-op.
        if (initialized) {
            return;
        }

        // With a null context the exception is recorded with Crashlytics and the whole process is
        // killed; no later step runs.
        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("AppInitializer#init invoked with null context"));
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // The steps below use the application context, except the transfer triggers, notification
        // managers, core services and notification status report, which receive the context passed
        // in.
        Context appContext = context.getApplicationContext();

        // Components must exist before the timer, logging message and wifi lock below, because
        // those read customization and configuration created here.
        initComponents(appContext);

        // Initialize the timer
        TimerHandler.init(appContext, customization.isUseWakeLock());

        // Created after initComponents, so getSyncLock returns null to any caller that asks during
        // component setup.
        syncLock = new SyncLock();

        // log initial message
        AppLogger.info(configuration.getCustomerIdentifier());

        // Set the provider used by the connection factory
        HttpConnectionFactory.getInstance().setProvider(new HttpClientProvider());

        // Acquire the wifi lock if necessary
        acquireWifiLockIfNeeded(appContext);
        
        // Marked before the upgrades and subscriptions, so a reentrant init on this instance
        // returns at the first check instead of repeating this work.
        initialized = true;

        // Upgrades run once the configuration and controller exist. If bandwidth saver is on, the
        // wifi lock taken above is held through them and through the label subscription, and
        // released just below.
        TranscodingUpgrader transcodingUpgrader = new TranscodingUpgrader();
        transcodingUpgrader.runIfNeeded();
        EasyUpgradersController.upgradeAll();

        // The subscriber is stored in labelChangeNotifier as it is passed to the controller's
        // label change subject.
        controller.getLabels().getChangeSubject().subscribe(labelChangeNotifier = new LabelChangeNotifier());

        // Releases the lock taken by acquireWifiLockIfNeeded; it does nothing when the lock was
        // never acquired.
        releaseWifiLock();

        // Start network observing
        NetworkStatusObserver.getInstance().register(appContext);
        
        ConfigNetworkConstraintProvider.getInstance().startListening();
        RoamingConstraintProvider.getInstance().startListening();
        
        // Publishes the quota that QuotaHandler loads from the configuration, so QuotaNotifier
        // subscribers have a value from startup.
        QuotaHandler quotaHandler = new QuotaHandler(configuration);
        QuotaNotifier.getInstance().publish(quotaHandler.loadQuota());

        // Each trigger gets its own network listener from TransferNetworkWakeUp and the matching
        // service scheduler, and is subscribed right after it is created.
        uploadTransfer = TransferComponentFactory.createUploadTrigger(
                context,
                UploadService.getScheduler(context),
                TransferNetworkWakeUp.createNetworkListener()
        );
        uploadTransfer.subscribe();

        downloadTransfer = TransferComponentFactory.createDownloadTrigger(
                context,
                DownloadService.getScheduler(context),
                TransferNetworkWakeUp.createNetworkListener()
        );
        downloadTransfer.subscribe();

        // Both notification managers are fetched as singletons for this context and configuration,
        // and both are subscribed.
        TransferNotificationManager2.getInstance(context, configuration).subscribe();
        TransferNotificationManager.getInstance(context, configuration).subscribe();

        // Needs the controller's notification controller and the localization, so it must follow
        // initComponents.
        initCoreServices(context);

        // Posted through the main thread scheduler rather than run inline. When init runs on the
        // main thread, it returns before the scheduling work starts.
        Completable.fromAction(() -> runStartupTasks(appContext))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);

        // start monitoring media stuff
        TroubleShootingNotifier.getInstance().start(appContext);

        // Sets the Crashlytics user id using a hash of the user id.
        setCrashlyticsUserId();

        // Swrve is identified only when the customization both sets an app id and enables it.
        if (customization.isSwrveAppIdSet() && customization.isSwrveEnabled()) {
            initSwrve();
        }
        NotificationUtilsSingleton.INSTANCE.getSingletonUtils().reportNotificationStatus(context);

        Controller.getInstance().getConfiguration().setAppInstallTimestamp(System.currentTimeMillis());
    }

    /**
     * Starts auto import only if WRITE_EXTERNAL_STORAGE is granted. The scheduler first hears that
     * members changed and then that the family loaded, in that order; without the permission the
     * step is only logged.
     */
    private void startWatchfolderController(Context ctx) {
        String permissionStr = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionFlag = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(ctx, permissionStr) == permissionFlag) {
            FamilyStateListener fsl = PlatformLocator.getAutoImportScheduler();
            fsl.onMembersChanged();
            fsl.onFamilyLoaded();
        } else {
            AppLogger.info("AppInitializer", () -> "Write external storage permission not granted, skipping watchfolder controller initialization");
        }
    }

    /**
     * Sends Crashlytics only the SHA-256 hash of the user id, never the raw id. Any exception from
     * reading or hashing the id is logged and ignored.
     */
    private void setCrashlyticsUserId() {
        try {
            String userId = configuration.getUserId();
            FirebaseCrashlytics.getInstance().setUserId(Sha256Kt.sha256(userId));
        } catch (Exception e) {
            AppLogger.error("AppInitializer", () -> "Cannot set userid in Crashlytics");
        }
    }

    /**
     * Adapts customization, configuration, localization and the controller's notification
     * controller through ContactsSyncGlue into the providers and identifiers AppServices.init
     * takes. If services.shouldStart then returns true, scheduleSync(false) is posted to the main
     * thread, and its errors go to LOG_ERROR.
     */
    private void initCoreServices(Context context) {

        ContactsSyncGlue glue = new ContactsSyncGlue(customization, configuration, localization, controller.getNotificationController());

        AppServices services = AppServices.getInstance();

        services.init(
                context,
                glue.getAccountProvider(),
                glue.getSyncStatusCheck(),
                glue.getSyncNotification(),
                glue.getSyncConfig(),
                glue.getSyncSource(),
                glue.getNetworkInterceptor(),
                glue.getActivityTracker(),
                glue.getEventListener(),
                glue.getAccountType(),
                glue.getAccountName(),
                glue.getWorkPhoneLabel()
        );

        if (services.shouldStart(context)) {
            Completable.fromAction(() -> services.getScheduler().scheduleSync(false))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
        }
    }

    /**
     * Adds each source id the customization lists. A failure on one id is logged with that id and
     * the loop moves on to the next, so one bad source does not block the others.
     */
    private void setupPlugins() {
        for (Integer id : customization.getSourceIds()) {
            try {
                pluginManager.addSource(id);
            } catch (final Exception e) {
                AppLogger.error("AppInitializer", () -> "Failed to setup plugin for source: " + id, e);
            }
        }
    }

    private void scheduleFeatureHints(Context ctx) {
        FeatureHintWorker.schedule(ctx);
    }

    public SyncHelper getSyncHelper() {
        return syncHelper;
    }

    /**
     * To conditionally acquire wifi lock
     * @param app
     */
    private void acquireWifiLockIfNeeded(Context app) {
        // Only bandwidth saver mode takes the lock; otherwise wifiLock stays null here.
        if(configuration.isBandwidthSaverOn())
            acquireWifiLock(app);
    }

    /**
     * Order matters. Customization comes first because it names the SQLite database for the
     * platform environment and drives logging. The configuration needs the source registry, and
     * the controller needs the configuration and the rest. Anything that takes the controller,
     * such as handlers, plugins and services, is created after it.
     */
    private synchronized void initComponents(Context context ) {

        customization = new AndroidCustomization(context);

        // The cast requires the platform environment to be a PlatformEnvironmentImpl; it is
        // initialized with the customization's database name before logging starts.
        String userDatabase = customization.getSqliteDbName();
        ((PlatformEnvironmentImpl) PlatformEnvironmentHolder.getEnvironment()).init(context, userDatabase);

        // Logging starts before the crash handler and the directory creation, so the error that
        // createPrivateDirectory can log is written.
        initLogging(context);
        // install returns the existing handler when one of this type is already the default. The
        // handler gets its configuration further down, once that exists; until then it only logs
        // crashes.
        CrashReportHandler defaultExceptionHanlder = CrashReportHandler.install();

        try {
            createPrivateDirectory(context);
        } catch (IOException ioe) {
            AppLogger.error("AppInitializer", () -> "Cannot initialize private directory", ioe);
        }

        if(null != customization.getNoneValue())
        {
            // Cleanup files when a value is configured
            PlatformFiles.Cleanup.run(customization.getNoneValue());
        }

        localization = new AndroidLocalization(context);

        MediaStoreProvider mediaStoreProvider = new MediaStoreProvider(context);
        // The source registry wraps the media store provider and must exist before the
        // configuration, which takes it as an argument.
        pluginManager = new SourceRegistry(mediaStoreProvider);

        // Create the configuration and load the preferences!
        configuration = new AndroidConfiguration(context, customization, pluginManager);
        // Stored preferences are loaded before anything reads them. First-load defaults are
        // applied further down, after the controller exists.
        configuration.load();

        displayManager = new AndroidDisplayManager(context, localization);
        mediaStoreUris = new MediaStoreUris();
        excludedFoldersManager = new WatchFolderItemSync(context);
        sharedStore = new SharedStore(context);
        // Builds the raw system information service on the loaded configuration and wraps it in
        // CachedSystemInformationRepository over the shared store.
        SystemInformationService rawSysInfoService = createSystemInformation(context, configuration, customization);
        CachedSystemInformationRepository systemInfoService = new CachedSystemInformationRepository(sharedStore, rawSysInfoService);
        // The onboarding and skip-welcome customizations each get their own remote config provider
        // from ServiceFactory.
        controller = new Controller(
                configuration, 
                customization,
                new OnboardingCustomization(customization, ServiceFactory.createRemoteConfigProvider(customization)),
                new SkipWelcomeScreenCustomization(customization, ServiceFactory.createRemoteConfigProvider(customization)),
                localization,
                pluginManager,
                displayManager,
                mediaStoreUris,
                excludedFoldersManager,
                PendingUploadRepository.getInstance(context),
                PendingDownloadRepository.getInstance(context),
                sharedStore,
                new BlogActivityClassProvider(),
                ContentResolverHelper.Factory.create(context),
                systemInfoService
        );

        // Binds the configuration to the controller that was just built with it. This cannot
        // happen in the constructor chain, because the controller needs the configuration first.
        configuration.initialize(controller);
        
        // Make sure the pluginManager can access controller functionalities
        pluginManager.setController(controller);

        // From here on the crash handler can store crash reports in the configuration; crashes
        // before this point are only logged.
        defaultExceptionHanlder.setConfiguration(configuration);

        // On the first load the flag is marked and the preferences are reset to their defaults.
        // Later launches skip this and keep the values loaded above.
        if (!configuration.isFirstLoadDone()) {
            configuration.markFirstLoadDone();
            // these are the default values for the preferences!!!!
            configuration.resetToDefaults();
        }

        syncHelper = new SyncHelper(context, configuration, customization);

        // Media type plugins are registered in this order: picture, video, audio, then file
        // thumbnails.
        MediaTypePluginRegistry.register(new PictureMediaTypePlugin());
        MediaTypePluginRegistry.register(new VideoMediaTypePlugin());
        MediaTypePluginRegistry.register(new AudioMediaFactory());
        MediaTypePluginRegistry.register(new FileThumbnailFactory(context));

        ServiceImportStatusTracker servicesImportTracker = new ServiceImportStatusTracker(controller);
        controller.setPlayerHolder(servicesImportTracker);

        // The folders and family setups each catch their own failure, so if one breaks the other
        // and setupPlugins still run.
        try {
            pluginManager.initSourceManager();
        } catch (Exception e) {
            AppLogger.error("AppInitializer", () -> "Failed to setup folders plugin", e);
        }

        try {
            // The family plugin gets three widget classes: files view as primary, gallery view as
            // secondary and family members as tertiary.
            FamilyPlugin fp = pluginManager.initFamily();
            fp.setPrimaryWidgetClass(FilesViewFragment.class);
            fp.setSecondaryWidgetClass(GalleryViewFragment.class);
            fp.setTertiaryWidgetClass(FamilyMembersFragment.class);
        } catch (Exception e) {
            AppLogger.error("AppInitializer", () -> "Failed to setup family plugin", e);
        }
        
        setupPlugins();
        
        // The server logout action uses the analytics monitor and the controller's core services;
        // the logout manager built from it is installed through setIpHandler.
        ServerLogoutAction serverLogoutAction = new ServerLogoutAction(
                AnalyticsRegistry.monitor,
                controller.getCoreServices()
        );
        LogoutManager logoutManager = LogoutManager.create(controller, serverLogoutAction);
        controller.setIpHandler(logoutManager);

        missingEmailHandler = new MissingEmailHandler(configuration, customization,
                HttpErrorNotifier.Companion.getNotifier());
        // Both handlers are built on the shared HTTP error notifier and start listening
        // immediately.
        missingEmailHandler.observeHttpErrors();

        missingTermsHandler = new MissingTermsAndConditionsHandler(configuration,
                ServiceFactory.createTermsAndConditionsRepository(context),
                HttpErrorNotifier.Companion.getNotifier());
        missingTermsHandler.subscribe();

        registerServices();

        registerBusMessageHandlers();

        // Runs last, after the services and bus handlers are registered.
        applyOverscrollColor(context);
    }

    private void scheduleDeviceStorage(Context ctx) {
        DeviceStorageWorker.schedule(ctx);
    }

    /**
     * Builds a SAPI client from the configuration's credentials provider, then a Retrofit service
     * factory on the configured SAPI URL, then a SystemInformationRepository over that factory. It
     * reads only its parameters, not instance fields.
     */
    public SystemInformationService createSystemInformation(Context context, Configuration configuration, Customization customization) {
        ClientProvider clientProvider = (ClientProvider) SapiClientFactory.getSapiClient(
                configuration.createCredentialsProvider(),
                configuration,
                customization,
                context);
        RetrofitServiceFactory factory = new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider);
        return new SystemInformationRepository(factory);
    }

    /**
     * Creates the cache data directory only when it does not exist yet; an existing directory is
     * left as it is.
     */
    private void createPrivateDirectory(Context context) throws IOException {
        final String directory = getDataDirectory(context);

        LocalFile dir = new LocalFile(directory);
        if (!dir.exists()) {
            AppLogger.debug("AppInitializer", () -> "Creating directory " + directory);
            dir.mkdirs();
        }
    }

    /**
     * Register BusMessage handlers
     */
    private void registerBusMessageHandlers() {

        //Plugin Handlers
        illicitItemHandler = new IllicitItemMessageHandler(controller);
        // Each message class is mapped to a handler built on the controller.
        BusRegistry.register(IllicitItemMessage.class, illicitItemHandler);

        infectedItemHandler = new InfectedItemMessageHandler(controller);
        BusRegistry.register(InfectedItemMessage.class, infectedItemHandler);

        // Bus'ify family callbacks
        familyItemNotifier = new FamilyItemNotifier(controller);
        BusRegistry.register(FamilyModelChangeBusMessage.class, familyItemNotifier);
        BusRegistry.register(FamilyItemAdded.class, familyItemNotifier);
    }

    /**
     * Acquires a wifi lock, if not already held
     *
     * @param app A reference to the running application object
     */
    public void acquireWifiLock(Context app) {
        // The lock is created once with WIFI_MODE_FULL and reused by later calls.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Gallavio sync");
        }

        // The isHeld check skips a repeat acquire. Because the lock is not reference counted, one
        // releaseWifiLock frees it however many times acquire was called.
        if(!wifiLock.isHeld()) {
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            AppLogger.debug("AppInitializer", () -> "wifi lock=" + wifiLock.toString());
        }
    }

    public AndroidCustomization getCustomization() {
        return this.customization;
    }

    public void releaseWifiLock() {
        // Does nothing when the lock was never created or is not currently held.
        if (wifiLock != null && wifiLock.isHeld()) {
            AppLogger.debug("AppInitializer", () -> "Releasing wifi lock");
            wifiLock.release();
        }
    }
}
