/*
 * The main activity of the app: it hosts the bottom-bar widgets, the side drawer, the toolbar with
 * its search hint and options menu, and a cast control, and it hands most screen work to an
 * AndroidMainScreenController. onCreate wires the views, the controller, the bus subscriptions and
 * the first permission request. onResume handles one-shot global requests and launch-intent
 * extras. Drawer, menu and bottom-bar events all go through handleMenuItem or
 * updateWidgetSelection. Results from screens started for a result come back by request code in
 * onActivityResult. Bus messages may arrive on any thread, so view changes are posted to the UI
 * thread, and onDestroy drops the controller reference that many callbacks null-check.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import bd.com.robi.mydrive.R;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.TooltipManager;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.android.castdialog.MenuCastHelper;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.android.controller.ActionBarBackgroundDecorator;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.controller.UnsupportedCommandHandler;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.backup.SmsBackupHelper;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.android.source.media.gallery.FastScroller;
import com.gallavio.android.widget.connectivity.ConnectivityBar;
import com.gallavio.android.work.devicestorage.DeviceStorageWorker;
import com.gallavio.android.work.featurehint.RemoteFeatureHintCheckFromPushWork;
import com.gallavio.android.work.featurehint.RemoteFeatureHintCheckWorker;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingController;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.AddressBookAnalytics;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.GracePeriodHandler;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.engine.ClientActionDispatcher;
import com.gallavio.client.engine.ClientActionUriResolver;
import com.gallavio.client.engine.DefaultClientActionHandlerFactory;
import com.gallavio.client.engine.ScreenRouter;
import com.gallavio.client.services.ServiceInfoHelper;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.FileActionListener;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ProgressDialogScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.MarkerView;
import com.gallavio.client.ui.view.MediaPageView;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.featurehint.RemoteFeatureHintCheckBusMessage;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.search.GallerySearchHintsRepository;
import com.gallavio.search.SearchHintViewHandler;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.ui.common.IntentBuilder;
import com.gallavio.ui.webview.BaseWebView;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.KRXUtilsKt;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.navigation.NavigationView;

import app.core.services.AppServices;
import app.di.ServiceFactory;
import app.messages.MessageResolver;
import app.msisdn.MsisdnUrlBuilder;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the progress-dialog screen, the fast-scroller container, the bus subscriber and the
 * drawer's navigation listener. Several of those interface methods are reused here for main-screen
 * duties, such as getProgress returning the selected widget's plugin id.
 */
public class AndroidMainScreen extends ScreenBasicFragmentActivity
        implements
        ProgressDialogScreen,
        Screen,
        FastScroller.FastScrollerContainer,
        BusSubscriber,
        NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "AndroidMainScreen";
    private static final String TAG_INTENT = "AndroidMainScreenIntent";
    /**
     * Set in setupBottomNavigation. onResume, selectWidget and getProgress read it without a null
     * check, so they rely on onCreate having run first.
     */
    private BottomNavigationView bottomNavigationView;
    /**
     * Created in onCreate and synced in onPostCreate, so it must exist before onPostCreate runs.
     */
    private DrawerToggleListener drawerToggle;
    /**
     * Also stored as screenHandler in onCreate. onDestroy sets it to null, which is why later
     * callbacks such as getPageView, show2, onSaveInstanceState and the profile bus handler check
     * for null.
     */
    private AndroidMainScreenController mainScreenController;
    private ActionBarBackgroundDecorator actionBarHelper;
    private Controller controller;
    private MessageResolver stringProvider;
    /**
     * When false, onCreateOptionsMenu still inflates the menu but skips attaching the cast item.
     * The bottom-bar listener sets it to false only for the share tab.
     */
    private boolean showOptionsMenu = true;
    private Cast cast;
    /**
     * The single backup-import subscription. refreshSubscription disposes the previous one before
     * scheduling again, and onDestroy disposes it.
     */
    private Disposable disposable;
    /**
     * Run once on the UI thread when the drawer next settles idle, then cleared. It is set through
     * setOnCancel.
     */
    protected Runnable pendingDrawerAction;
    private UnsupportedCommandHandler unsupportedCommandHandler;
    private SmsBackupHelper smsBackupHelper;
    private ProfileHelper profileHelper;
    private MenuAccountView menuAccountView;

    /**
     * The widget whose search hint is showing. It starts null, so the first non-forced
     * updateWidgetSelection call never returns early.
     */
    MainScreenController.WidgetId currentWidgetId = null;

    private void subscribeAutoImportTroubleshooting() {
        CompositeDisposable compositeDisposable = getLifecycleSubscriptions();
        // Monitoring is added to the lifecycle subscriptions, so its lifetime follows the
        // activity's lifecycle rather than a field here.
        compositeDisposable.add(TroubleShootingController
                .create(this)
                .startMonitoring());
    }

    private void initAnalyticsSdk() {
        AppServices appServices = AppServices.getInstance();
        appServices.getActivityTracker().trackActivity();
    }

    /**
     * Decides two things elsewhere: whether the contacts permission group is requested, and
     * whether contacts counts as a required permission.
     */
    private boolean isSyncEnabled() {
        return AppServices.getInstance().getSyncSourceInfo().isEnabled();
    }

    /**
     * Opens a web view titled with the TV panel string at a URL built by the MSISDN builder. It
     * uses request code 138, which onActivityResult answers by rerunning checkTvUser. It always
     * returns true, so handleMenuItem reports the item as handled.
     */
    private boolean openTvPanel() {
        MsisdnUrlBuilder urlBuilder = ServiceFactory.createMsisdnUrlBuilder();

        BaseWebView.Builder builder = BaseWebView.getBuilder();
        builder.withTitle(getResources().getString(R.string.tv_panel_title));
        builder.withUrl(urlBuilder.buildUrl());

        Intent webViewIntent = builder.build(getApplicationContext());
        ServiceFactory.createUiFactory().startForResult(this, webViewIntent, 138);
        return true;
    }

    /**
     * Inserts all items into the twin database.
     */
    private void syncItems() {
        // Each item gets its own LocalItemUpdater. flatMapCompletable runs every updateAll on the
        // IO scheduler, and an error from any one updater ends the whole stream and is only
        // logged. The returned disposable is not kept, so the work is not tied to this activity's
        // lifecycle.
        Observable
                .fromIterable(controller.getContentStore().getAllItems())
                .map(item -> ServiceFactory.createLocalItemUpdater(getApplicationContext(), item))
                .flatMapCompletable(LocalItemUpdater::updateAll)
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }

    /**
     * Reached only after the contacts permission is granted in onRequestPermissionsResult.
     * Activity tracking always starts, while auto sync is scheduled only when the sync source is
     * enabled.
     */
    private void initSyncIfEnabled() {
        initAnalyticsSdk();

        boolean isSyncEnabled = isSyncEnabled();
        if (isSyncEnabled) {
            enableAutoSync();
        }
    }

    /**
     * Renews the backup-import subscription, pushes all items to local storage and tells the
     * auto-import scheduler the family is loaded. It is called when checkAndWarn for storage
     * returns false.
     */
    private void runStartupTasks() {
        refreshSubscription();
        syncItems();
        PlatformLocator.getAutoImportScheduler().onFamilyLoaded();
    }

    private void registerAppsFlyer() {
        // The listener is registered only when the customization has a non-blank AppsFlyer key. Of
        // its callbacks, only app-open attribution does anything.
        if (StringUtils.isNotBlank(controller.getCustomization().getAppsFlyerKey())) {
            AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {

                }

                @Override
                public void onConversionDataFail(String errorMessage) {

                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    AppLogger.debug(TAG, () -> "onAppOpenAttribution " + conversionData);
                    // Only the "af_dp" entry is acted on; other attribution data is logged and
                    // ignored.
                    if (conversionData.containsKey("af_dp")) {
                        ClientActionDispatcher dispatcher = new ClientActionDispatcher(
                                new ClientActionUriResolver(),
                                new DefaultClientActionHandlerFactory()
                        );
                        AppLogger.debug(TAG, () -> "Path from appsflyer is  " + conversionData.get("af_dp")
                        );
                        String finalUrl = conversionData.get("af_dp").replaceAll("omh-v2://", "https://" + getString(R.string.app_server_host) + "/");

                        AppLogger.debug(TAG, () -> "Converted path  is  " + finalUrl
                        );
                        // URI.create throws IllegalArgumentException if the rewritten string is
                        // not a valid URI.
                        dispatcher.dispatch(URI.create(finalUrl));

                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {

                }
            });
        }
    }

    private void checkFeatureHintFromPush() {
        RemoteFeatureHintCheckFromPushWork
                .schedule(getApplicationContext());
    }

    /**
     * Requests auto-sync to be enabled.
     */
    private void enableAutoSync() {
        // Passes true to scheduleSync, while setSyncEnabled(true) passes false. These are the only
        // two scheduling paths in this class.
        AppServices.getInstance().getScheduler().scheduleSync(true);
    }

    /**
     * Calls openSearch of the UIState.
     */
    private void openSearch() {
        // The search always starts from the gallery source.
        controller.getUiState().openSearch(this,
                controller.getContentStore().getSourceById(2048),
                "");
    }

    private void reportAccountTypes() {
        // Track available services
        AddressBookAnalytics addressBookAnalytics = new AddressBookAnalytics(controller);
        // Runs after permissions are granted, from refreshAfterPermissionGranted, so the report
        // can read the accounts available on the device.
        addressBookAnalytics.reportAccountTypes(getApplicationContext());
    }

    /**
     * Sets the listener responsible for actions on the tabs.
     */
    private void setupBottomNavigation() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        // The folders tab is removed when the server reports the feature off, or when its version
        // is unknown. Any code looking that tab up later must handle it being absent.
        if (!isServerFeatureEnabled(ServerCaps.Feature.FOLDERS)) {
            bottomNavigationView.getMenu().removeItem(R.id.navigation_bar_folders);
        }
        if (getResources().getBoolean(R.bool.always_show_bottom_bar_labels)) {
            bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // Only the share tab hides the options menu. Every other tab shows it again and
            // invalidates the menu.
            boolean optionsMenuVisible =
                    item.getItemId() != R.id.navigation_bar_share;

            setOptionsMenuVisible(optionsMenuVisible);
            // Not forced, so reselecting a widget of the same kind does not rebuild the search
            // hint. mainScreenController then switches the widget.
            updateWidgetSelection(item.getItemId(), /* force= */ false);

            mainScreenController.setWidgetIndex(item.getItemId());
            return true;
        });

        // Reselecting the current item refreshes the navigation
        bottomNavigationView.setOnNavigationItemReselectedListener(item -> {
            mainScreenController.refreshNavigation();
        });

        // The home screen is shown after the listeners are installed, so the first widget change
        // already goes through them.
        mainScreenController.showHomeScreen();
    }

    /**
     * Sets the listener responsible for actions on the sidemenu banner if any.
     */
    private void setupSideMenuBanner() {

        // The banner click handler is set only when the banner URL resource is non-blank.
        // updateSideMenuBanner separately decides whether the banner is visible.
        String url = getResources().getString(R.string.sidemenu_banner_link_url);
        if (StringUtils.isNotBlank(url)) {
            ImageButton sidemenuBannerButton = ((ImageButton) findViewById(R.id.sidemenu_banner_button));
            sidemenuBannerButton.setOnClickListener(view -> {
                openUrl(url);
            });
        }
    }

    /**
     * Shows the family invite message if it has not been shown before.
     */
    private void showFamilyInviteIfNeeded() {
        // The flag is set right after the message is shown, so the invite appears at most once per
        // configuration. It is reached from onActivityResult with request code 137.
        if (!controller.getConfiguration().hasSeenFamilyInvite()) {
            controller.getUiState().showMessage(this, getString(R.string.family_invite_via_third_party_app_after_invite_message));
            controller.getConfiguration().setFamilyInviteSeen(true);
        }
    }

    private void checkTvUser() {

        // Only TV users are checked. The async result is stored as the analytics app-info text
        // "true" or "false", and errors are only logged.
        if (controller.getCustomization().isTvUser()) {
            ServiceFactory.createTvPanelStatusSource(this)
                    .isTvEnabled()
                    .subscribeOn(Schedulers.io())
                    .subscribe(hasTvUser -> {
                        AnalyticsRegistry
                                .monitor
                                .setAppInfoText(AppInfoKey.TV_USER, String.valueOf(hasTvUser));
                    }, DisposableUtils.LOG_ERROR);
        }

    }

    /**
     * Sets after the changing action tabs the visibility of the options menu.
     *
     * @param visible if true then set menu visible; if false then set menu invisible
     */
    private void setOptionsMenuVisible(boolean visible) {
        showOptionsMenu = visible;
        // Invalidating makes the framework call onCreateOptionsMenu and onPrepareOptionsMenu
        // again, which read showOptionsMenu.
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows or hides the bottom navigation bar.
     *
     * @param visible if true then set bottom navigation bar visible; if false then set it invisible
     */
    private void setBottomBarVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the bar gives up its layout space while an action
        // mode is active.
        bottomNavigationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called with false from onRequestPermissionsResult when contacts is denied, which cancels any
     * scheduled sync.
     */
    private void setSyncEnabled(boolean enabled) {
        if (enabled) {
            AppServices.getInstance().getScheduler().scheduleSync(false);
        } else {
            AppServices.getInstance().getScheduler().cancelSync();
        }
    }

    /**
     * Plug in permission management and on granted event handling.
     */
    private void requestPermissions() {
        PermissionManager.PermissionRequester requester =
                PermissionManager
                        .PermissionRequester
                        .create(this);

        PermissionEventMapper permissionEventMapper = new PermissionEventMapper();
        requester.withEvents(permissionEventMapper);
        // On grant, the backup subscription is renewed and the permission-dependent refresh runs.
        // onRequestPermissionsResult may run that same refresh again after its own checks.
        requester.withOnGranted(() -> {
            refreshSubscription();
            refreshAfterPermissionGranted();
        });
        // Storage is always requested. The contacts group is requested only while sync is enabled;
        // otherwise null is passed for the second group.
        requester.requestWithRationale(
                "android.permission-group.STORAGE",
                isSyncEnabled() ? "android.permission-group.CONTACTS" : null);
    }

    /**
     * Restarts auto-import monitoring, reports account types and handles pending invites. Each
     * call adds another troubleshooting subscription to the lifecycle set.
     */
    private void refreshAfterPermissionGranted() {
        subscribeAutoImportTroubleshooting();
        reportAccountTypes();
        mainScreenController.handlePendingInvites();
    }

    private boolean hasRequiredPermissions() {
        PermissionManager.PermissionChecker permissionChecker =
                PermissionManager
                        .PermissionChecker
                        .create(this);

        boolean storageGranted = permissionChecker.hasStoragePermission();
        boolean contactsGranted = permissionChecker.hasContactsPermission();
        boolean isSyncEnabled = isSyncEnabled();

        // Storage is always required, and contacts only while sync is on. For example, with sync
        // disabled, storage granted and contacts denied, the result is true.
        return storageGranted && (!isSyncEnabled || contactsGranted);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        AppLogger.info(TAG, () -> "onRequestPermissionsResult invoked");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionManager.PermissionRequester permissionRequester =
                PermissionManager
                        .PermissionRequester
                        .create(this);

        PermissionEventMapper eventMapper = new PermissionEventMapper();

        permissionRequester
                .withEvents(eventMapper);

        // checkAndWarn checks the storage group. Startup tasks run here only when it returns
        // false.
        boolean visibleStartupTask =
                permissionRequester
                        .checkAndWarn("android.permission-group.STORAGE");
        if (!visibleStartupTask) {
            runStartupTasks();
        }

        PermissionManager.PermissionChecker permissionChecker =
                PermissionManager
                        .PermissionChecker
                        .create(this);

        boolean contactsGranted = permissionChecker.hasContactsPermission();
        // Contacts decides sync. If granted, sync is set up when enabled; if denied, any scheduled
        // sync is cancelled, whatever the storage result.
        if (contactsGranted) {
            initSyncIfEnabled();
        } else {
            setSyncEnabled(false);
        }

        // Runs the refresh again only once every required permission is present, following the
        // same rule as hasRequiredPermissions.
        if (hasRequiredPermissions()) {
            refreshAfterPermissionGranted();
        }
    }


    /**
     * Entry point for other code to build an intent that opens this screen, optionally with
     * navigateToItem.
     */
    public static ScreenBuilder createBuilder() {
        return ScreenBuilder.create(AndroidMainScreen.class);
    }

    /**
     * Creates the {@link SearchHintViewHandler} that opens the search when requested.
     */
    private SearchHintViewHandler createSearchHintHandler() {
        // A new handler is built around the toolbar search view on every call. Its callback opens
        // the search.
        return new SearchHintViewHandler(findSearchView(), () -> {
            openSearch();
        });
    }

    /**
     * Returns the search view.
     */
    private SearchView findSearchView() {
        return (SearchView) findViewById(R.id.searchView);
    }

    /**
     * A server whose SAPI version is unknown leaves the feature off.
     */
    private static boolean isServerFeatureEnabled(ServerCaps.Feature feature) {
        try {
            return ServiceFactory.createServerCapsPolicy().isEnabled(feature);
        } catch (com.gallavio.client.controller.UnknownSapiVersionException e) {
            return false;
        }
    }

    /**
     * Disposes any earlier import before deciding, so at most one import subscription is held.
     * When backup-mode selection is enabled, nothing new is scheduled and the field keeps the
     * disposed reference.
     */
    private void refreshSubscription() {
        if (disposable != null) {
            KRXUtilsKt.disposeQuietly(disposable);
        }

        if (!ServiceFactory.createBackupModeSelectionCustomization(ServiceFactory.getCustomization()).isBackupModeSelectionEnabled()) {
            disposable = ServiceFactory.createBackupImporter().scheduleSync();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these come before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        try {
            // An exception from the superclass onCreate is logged, not rethrown, and setup
            // continues with the remaining steps.
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Throwable finalE = e;
            AppLogger.error(TAG,
                    () -> "an error occurred in onCreate, " + finalE.toString()
                            + " catching the exception to avoid a crash, hopefully we'll be "
                            + " able to proceed. If this error is displayed often or if issues are present "
                            + "reopen bug 17273");
        }

        // Every findViewById below depends on this layout, including the toolbar, the bottom bar,
        // the drawer and the navigation view.
        setContentView(R.layout.drawerlayout);

        // Clear all the collections before retrieving the controller
        CollectionRegistry.clearAll();

        AppInitializer appInitializer = AppInitializer.getInstanceForContext(this);
        // The shared controller and localization come from the app initializer after the
        // collections are cleared. Everything below uses this controller.
        controller = appInitializer.getController();
        stringProvider = appInitializer.getLocalization();

        mainScreenController = new AndroidMainScreenController(getApplicationContext(), controller, this,
                ServiceFactory.createUiFactory());
        // The inherited screen handler is the same controller object, so both references become
        // stale together once onDestroy clears the field.
        screenHandler = mainScreenController;

        mainScreenController.queueUnsyncedSources(controller);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        menuAccountView = (MenuAccountView) findViewById(R.id.navigation_list_account);
        // The account view is optional in the layout, so the controller is attached only when it
        // is found.
        if (menuAccountView != null) {
            menuAccountView.setMainScreenCtrl(mainScreenController);
        }

        profileHelper = new ProfileHelper(controller);

        // Must follow the controller's creation, since the bottom-bar listeners and showHomeScreen
        // use it.
        setupBottomNavigation();

        // A fresh creation, with no saved state, reloads screens as new. Restored tab state is
        // applied later in onRestoreInstanceState.
        mainScreenController.reloadScreens(savedInstanceState == null);

        drawerToggle = new DrawerToggleListener(this, getDrawerLayout());
        drawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle is both the drawer listener and the home-button handler. Its callbacks run
        // pending drawer actions and refresh the menu.
        getDrawerLayout().setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These two subscriptions last for the activity's whole life and are removed in onDestroy.
        // The action-mode ones are tied to resume and pause instead.
        EventBus.getInstance().subscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        EventBus.getInstance().subscribe(Cast.DisconnectCastMessage.class, this);

        // Check the grace period
        if (mainScreenController.isCurrentWidget()) {

            // Checked only when the controller reports a current widget.
            GracePeriodHandler handler = new GracePeriodHandler(controller);
            handler.checkGracePeriodAsync(this);
        }

        cast = CastProvider.getInstance().createCast(this);
        unsupportedCommandHandler = new UnsupportedCommandHandler(this, this);
        smsBackupHelper = new SmsBackupHelper(this);

        // Reports the current screen as opened, using the same call as onResume and drawer close.
        show2();

        setupSideMenuBanner();
        // Not forced, so the banner shows only when its URL resource is non-blank.
        updateSideMenuBanner(false);

        ((NavigationView) findViewById(R.id.slidingmenu_navigation_view)).setNavigationItemSelectedListener(this);

        // A client-action link opened on the device (a shared album's join link ...) comes on from
        // the splash screen; its app scheme is read as the server's, as in registerAppsFlyer.
        if (savedInstanceState == null && getIntent().getData() != null) {
            // Skipped when restoring from saved state, so a rotation does not dispatch the same
            // link twice. The scheme rewrite matches registerAppsFlyer.
            new ClientActionDispatcher(new ClientActionUriResolver(), new DefaultClientActionHandlerFactory()).dispatch(URI.create(
                    getIntent().getData().toString().replaceAll("omh-v2://", "https://" + getString(R.string.app_server_host) + "/")));
        }

        // Permissions are requested on every creation. The granted callback and
        // onRequestPermissionsResult carry on the permission-dependent setup.
        requestPermissions();

        // Registered here and unregistered in onDestroy. onBusMessage handles both message types.
        BusRegistry.register(ScanMessage.class, this);
        BusRegistry.register(RemoteFeatureHintCheckBusMessage.class, this);
        PlansRepository plansRepository = new PlansRepository();
        // The plan sync result is not stored or tied to the lifecycle. Errors are only logged.
        plansRepository.syncPlansFromServer()
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);

        actionBarHelper = new ActionBarBackgroundDecorator(getSupportActionBar());
        // Must come after setSupportActionBar, since it decorates the support action bar.
        actionBarHelper.loadBackground();

        // Schedule uploads and downloads
        TransferScheduler.forRepository(controller.getUploadManager()).scheduleNow();
        // Both the upload and download repositories get an immediate transfer run on every
        // creation.
        TransferScheduler.forRepository(controller.getDownloadManager()).scheduleNow();

        getLifecycleSubscriptions().add(new ConnectivityBar(this).init());

        // Called last among the controller calls in onCreate, after the screens were reloaded and
        // the intent link was dispatched.
        mainScreenController.resetAndClose();
        registerAppsFlyer();

        checkTvUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The whole main-screen menu is always inflated. onPrepareOptionsMenu then hides every
        // item while the drawer is open.
        inflater.inflate(R.menu.menu_mainscreen, menu);

        if (showOptionsMenu) {
            MenuCastHelper.findCastMenuItem(menu, cast);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The backup-import subscription is disposed even if a new one was never scheduled.
        KRXUtilsKt.disposeQuietly(disposable);

        AppLogger.debug(TAG, () -> "onDestroy, nullifying home screen controller reference");
        controller.getNotifiedPreviews().clear();
        // Cleared after super.onDestroy. Callbacks that can still arrive later, such as bus
        // messages, check for null before using it.
        mainScreenController = null;
        // Unlike mainScreenController, cast is never nulled, so a late DisconnectCastMessage still
        // finds an object.
        cast.close();
        smsBackupHelper = null;
        actionBarHelper = null;
        BusRegistry.unregister(ScanMessage.class, this);
        BusRegistry.unregister(RemoteFeatureHintCheckBusMessage.class, this);
        EventBus.getInstance().unsubscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        EventBus.getInstance().unsubscribe(Cast.DisconnectCastMessage.class, this);

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        AppLogger.trace(TAG_INTENT, () -> "got new intent, setting it as intent");

        // Later reads of getIntent, such as handleLaunchIntent in onResume, then see the new
        // extras.
        setIntent(newIntent);

        // The "navigatetoitem" extra is the one ScreenBuilder.navigateToItem sets. navigateToItem
        // ignores ids of zero or less.
        if (newIntent.getExtras() != null && newIntent.getExtras().containsKey("navigatetoitem")) {
            navigateToItem(newIntent.getExtras().getLong("navigatetoitem"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids make handleMenuItem return false, so the framework default handling runs.
        if (!handleMenuItem(item.getItemId())) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLogger.debug(TAG, () -> "onPause");

        // Dismiss tooltips
        TooltipManager.dismissTooltips(this);

        // Pairs with the subscriptions in onResume. While paused, action-mode changes do not
        // toggle the bottom bar.
        EventBus.getInstance().unsubscribe(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        EventBus.getInstance().unsubscribe(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Done after creation completes so the font applies to the toolbar's title views.
        // syncState aligns the drawer icon with the restored drawer state.
        FontUtils.applyToolbarFont(toolbar, this);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Collects every top-level item and hides all of them while the side menu is open. The
        // drawer callbacks invalidate the menu so this runs again when it opens or closes.
        Set<MenuItem> menuItems = new HashSet<MenuItem>();

        for (int i = 0; i < menu.size(); i++) {
            menuItems.add(menu.getItem(i));
        }

        setMenuItemsVisible(isSideMenuClosed(), menuItems);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring tabs and account info needs the controller, which is missing only after
        // onDestroy.
        if (mainScreenController != null) {
            mainScreenController.restoreTabsState(savedInstanceState);
            mainScreenController.updateAccountInfo(menuAccountView, profileHelper);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the activity view on every resume, with no extras.
        getAnalyticsLogger().logActivity((Activity) this, (AnalyticsExtras) null);

        // Only below API 23 is a missing mount treated as fatal. The dialog's OK button finishes
        // the activity.
        if ((Build.VERSION.SDK_INT < 23) &&
                (!PlatformLocator.getFileSystem().isMounted())) {
            AppLogger.error(TAG, () -> "SD Card is not mounted. The application cannot work properly.");
            PlatformLocator
                    .getScheduler()
                    .showDialog(
                            (com.gallavio.client.ui.ScreenContext) this,
                            null,
                            stringProvider.lookup("message_sd_card_unmounted"),
                            stringProvider.lookup("dialog_ok"),
                            this::finish,
                            null,
                            null
                    );
        }

        // If there is a request to open a specific screen then we do that here
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.GOTO_SCREEN)) {
            // The request is removed as it is read, so it is handled only on the first resume
            // after it was set.
            String path = Controller.getGlobalProperties().
                    remove(Controller.GlobalProperty.GOTO_SCREEN);

            Pair target = ScreenRouter.resolve(path);

            // The TV panel is opened as a web view for a result instead of through the UI state,
            // because it has no regular screen.
            if (target.getLeft() == Controller.ScreenID.TV_PANEL_SCREEN_ID) {
                openTvPanel();
            } else {
                Controller.getInstance().getUiState().showScreen((Controller.ScreenID) target.getLeft(),
                        (Bundle) target.getRight());
            }
        }

        // A one-shot flag: it is cleared before finish, so it does not close the screen again the
        // next time.
        if (Controller.getGlobalProperties().
                containsKey(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME)) {
            Controller.getGlobalProperties().
                    remove(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME);
            finish();
        }

        AppLogger.trace(TAG_INTENT, () -> "handling extras on resume");

        final Intent intent = getIntent();
        // Launch extras are consumed and removed from the intent, so a later resume with the same
        // intent does not act on them again.
        handleLaunchIntent(intent);

        // Refresh account information
        mainScreenController.updateAccountInfo(menuAccountView, profileHelper);

        // Resuming clears the configuration's needs-refresh flag.
        controller.getConfiguration().setNeedsRefresh(false);

        supportInvalidateOptionsMenu();

        cast.refresh();

        unsupportedCommandHandler.checkUnsupportedCommand();

        this.show2();

        EventBus.getInstance().subscribe(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        EventBus.getInstance().subscribe(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
        // Forced, so the search hint is rebuilt on every resume even when the selected widget is
        // unchanged.
        updateWidgetSelection(bottomNavigationView.getSelectedItemId(), /* force= */true);

        DeviceStorageWorker.checkDeviceStorage();

        // The package update runs on the IO scheduler for each resume. It is added to the
        // lifecycle subscriptions, and errors are only logged.
        getLifecycleSubscriptions()
                .add(
                        ServiceFactory
                                .createPackageUpdater(getApplicationContext())
                                .updateAndPreload()
                                .subscribeOn(Schedulers.io())
                                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR));

        RemoteFeatureHintCheckWorker.reportIfOverdue();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mainScreenController != null) {
            // Saves tab state for onRestoreInstanceState to reapply. It is skipped once the
            // controller has been released.
            mainScreenController.saveTabsState(outState);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true tells the framework the search was handled here instead of by the default
        // search dialog.
        openSearch();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An SMS backup runs on the IO scheduler at every start. It is tied to the lifecycle
        // subscriptions, and errors are only logged.
        getLifecycleSubscriptions().add(Completable.fromAction(() -> smsBackupHelper.backup())
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR));
    }

    /**
     * Toggles the Side Menu.
     */
    protected void toggleSideMenu() {

        if (isSideMenuClosed()) {

            NavigationView nav = ((NavigationView) findViewById(R.id.slidingmenu_navigation_view));
            // Menu visibility is refreshed right before opening, so the upgrade and connections
            // items match the current state.
            updateNavigationMenu(nav);

            getDrawerLayout().openDrawer(Gravity.START);
        } else {
            getDrawerLayout().closeDrawers();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.HOME_SCREEN_ID;
    }

    /**
     * Update the search hint if the selected widget has changed.
     */
    private void updateWidgetSelection(int id, boolean force) {
        // Maps a bottom-bar item id to a widget. The early return skips repeated work, and force
        // makes the refresh happen anyway. For example, selecting the gallery item twice without
        // force refreshes only the first time.
        MainScreenController.WidgetId widgetId = mainScreenController.widgetForIndex(id);
        if (!force && currentWidgetId == widgetId) {
            return;
        }
        currentWidgetId = widgetId;
        switch (widgetId) {
            // The highlight, gallery and album widgets share the gallery hint source. Every other
            // widget hides the search hint.
            case HIGHLIGHT_WIDGET:
            case GALLERY_WIDGET:
            case ALBUM_WIDGET: {
                createSearchHintHandler().refresh(new GallerySearchHintsRepository());
                break;
            }
            default: {
                createSearchHintHandler().hide();
                break;
            }
        }
    }

    /**
     * The e-mail confirmation of a link opened on this screen builds its parts with this context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return handleMenuItem(menuItem.getItemId());
    }

    /**
     * Used by the options menu, the drawer and the toolbar home button. It returns false only for
     * ids not listed here, and true otherwise, even when nothing could be done.
     */
    public boolean handleMenuItem(int id) {
        AppLogger.trace(TAG, () -> "Menu id pressed is: " + id);
        boolean result = true;

        switch (id) {
            case R.id.menuid_fullsource_upload:
                // Upload applies only when the current screen is a media page. Without one, the
                // item is still reported as handled.
                if (getPageView() != null) {
                    mainScreenController.showSelectiveUpload(
                            getPageView().getContentMetadata().getId());
                }
                break;
            // The toolbar home button toggles the drawer instead of navigating up.
            case android.R.id.home:
                toggleSideMenu();
                break;
            case R.id.menuid_mainscreen_secure_stuff:
                mainScreenController.showSecureStuffScreen();
                break;
            case R.id.menuid_mainscreen_fus:
                mainScreenController.showWelleZaScreen();
                break;
            case R.id.menuid_mainscreen_docs:
                mainScreenController.showDocsScreen();
                break;
            case R.id.menuid_mainscreen_music:
                mainScreenController.showMusicScreen();
                break;
            case R.id.menuid_mainscreen_my_connections:
                mainScreenController.showMyConnectionsScreen();
                break;
            case R.id.menuid_mainscreen_configuration:
                mainScreenController.showConfigurationScreen();
                break;
            case R.id.menuid_mainscreen_upgradeLink:
                AnalyticsRegistry.monitor.logEvent(Event.SUBSCRIPTION_UPGRADE_SIDEMENU);

                // When a promoted plan is emitted, the promoted plan screen opens. The completion
                // callback calls handleJoinLabelInvite instead. Results are delivered on the main
                // thread.
                getLifecycleSubscriptions().add(new PlansRepository().getPromotedPlanOrEmpty()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(plan -> mainScreenController.showPromotedPlanScreen(),
                                DisposableUtils.LOG_ERROR,
                                () -> mainScreenController.handleJoinLabelInvite()));

                break;

            case R.id.menuid_mainscreen_open_tv_panel:
                result = openTvPanel();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    private void handleLaunchIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // -1 marks "no plugin requested". With no extras, the plugin switch below matches no case.
        int pluginId = -1;
        MainScreenController.WidgetId widgetToOpen = null;
        int tabToSelect = -1;
        if (extras != null) {
            pluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", -1);
            // Both extras are read, then removed and written back with replaceExtras. Later
            // resumes therefore see them gone.
            widgetToOpen = (MainScreenController.WidgetId) extras.getSerializable("EXTRA_WIDGET_ID");

            extras.remove("REFRESHABLE_PLUGIN_ID_PARAM");
            extras.remove("EXTRA_WIDGET_ID");
            intent.replaceExtras(extras);

            // getInt returns 0 when the tab extra is missing, so tabToSelect becomes 0 whenever
            // extras exist, not -1.
            tabToSelect = extras.getInt("tab_identifier");
            extras.remove("tab_identifier");
            intent.replaceExtras(extras);
        }

        Long fileId = null;
        if (intent.getExtras() != null) {
            // getLong returns 0 for a missing id, so 0 is treated as "no file requested".
            fileId = intent.getExtras().getLong("id");

            if (fileId == 0) {
                fileId = null;
                AppLogger.trace(TAG_INTENT, () -> "id is 0 or missing, setting it to null");
            }
            AppLogger.trace(TAG_INTENT, "getting id from intent , value is " + fileId);

            //check if it is a notification click on SecureStuff Plugin
            String secureStuffFlag = extras.getString("SECURE_STUFF");
            AppLogger.trace(TAG_INTENT, () -> "Extras in main screen match for THIS_DEVICE is: " + secureStuffFlag);
            // For this flag the same intent is started again after the flag is removed, so the
            // relaunched intent does not relaunch itself once more.
            if (secureStuffFlag != null && secureStuffFlag.equals("thisdevice")) {

                //relaunch the intent always for notification of ThisDevice
                extras.remove("SECURE_STUFF");
                // The flag is removed before the relaunch, so the relaunched intent does not start
                // the activity yet again.
                intent.replaceExtras(extras);
                startActivity(intent);

            }

            // A label notification wins over the TV-panel extra. Each extra is removed before it
            // is acted on.
            if (extras.containsKey("LABEL_ID_FROM_NOTIFICATION")) {
                long labelIdFromNotification = extras.getLong(
                        "LABEL_ID_FROM_NOTIFICATION");
                String labelNotificationType = extras.getString(
                        "LABEL_NOTIFICATION_TYPE");
                extras.remove("LABEL_ID_FROM_NOTIFICATION");
                extras.remove("LABEL_NOTIFICATION_TYPE");
                intent.replaceExtras(extras);

                // The home screen is shown first so the label opens on top of it.
                mainScreenController.showHomeScreen();
                mainScreenController.openLabelFromNotification(labelIdFromNotification, labelNotificationType);
            } else if (extras.containsKey("OpenTvPanel")) {
                extras.remove("OpenTvPanel");
                intent.replaceExtras(extras);
                openTvPanel();
            }

        }

        // A file id takes priority: it opens the track screen, and the plugin and widget extras
        // are not applied here.
        if (fileId != null) {
            AppLogger.trace(TAG_INTENT, () -> "ready to launch openitemscreencontroller");

            openTrackScreen(fileId, pluginId);
        } else {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(TAG,
                        "Requesting source with id " + pluginId +
                                " through intent extra, tab is " + tabToSelect);
            }

            // Plugin ids 512 and 2048 map to the music screen and the gallery widget. Other ids,
            // including -1, select nothing.
            switch (pluginId) {
                case 512:
                    mainScreenController.showMusicScreen();
                    break;
                case 2048:
                    mainScreenController.showWidgetAtIndex(MainScreenController.WidgetId.GALLERY_WIDGET, tabToSelect);
            }
            // An explicit widget extra is applied after the plugin mapping, so it decides the
            // final widget when both are present.
            if (widgetToOpen != null) {
                mainScreenController.showWidgetAtIndex(widgetToOpen, tabToSelect);
            }
        }
    }

    /**
     * Selects the widget of the given bottom bar item. Activity.setProgress is final, so this
     * cannot carry the name of ProgressDialogScreen.setProgress.
     */
    public void selectWidget(int value) {
        // Changing the selected id triggers the bottom-bar listener. Setting the id it already
        // holds does not, hence the explicit selection update below.
        if (bottomNavigationView.getSelectedItemId() != value) {
            bottomNavigationView.setSelectedItemId(value);
        }
        updateWidgetSelection(value, /* force= */false);
    }

    @Override
    public int getProgress() {
        int buttonId = bottomNavigationView.getSelectedItemId();
        // Returns the plugin id of the widget behind the selected bottom-bar item, instead of a
        // progress value.
        return mainScreenController.getWidgetPluginId(buttonId);
    }

    @Override
    public MediaPageView getPageView() {

        if (mainScreenController != null) {
            LifecycleScreen currentScreen = mainScreenController.getCurrentScreen();

            // Only a current screen that is a MediaPageView is returned; any other screen gives
            // null.
            if (currentScreen instanceof MediaPageView) {
                return (MediaPageView) currentScreen;
            }
        }

        return null;
    }

    @Override
    public void setMessage(String message) {
        // The message becomes the action bar title.
        getSupportActionBar().setTitle(message);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void show2() {
        if (mainScreenController != null) {
            LifecycleScreen currentScreen = mainScreenController.getCurrentScreen();
            // Reports the current screen to the controller's item-opened tracking. It does nothing
            // once the controller has been released.
            mainScreenController.trackItemOpened(AndroidMainScreen.this, currentScreen);
        }
    }

    @Override
    public void dismiss() {
        // Only an open drawer is closed. The close is posted to the UI thread because dismiss can
        // be called from other threads.
        if (!isSideMenuClosed()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    AndroidMainScreen.this.getDrawerLayout().closeDrawers();
                }
            });
        }
    }

    private void openUrl(String url) {

        // Opens the URL with ACTION_VIEW. startActivity throws ActivityNotFoundException when no
        // app can handle it.
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(openUrlIntent);
    }

    @Override
    public void setOnCancel(Runnable runnable) {
        // The runnable is not run right away; it runs once the drawer reaches the idle state.
        pendingDrawerAction = runnable;
    }

    /**
     * Launches the TrackScreenActivity for the specified fileId. This is used by the intent for
     * opening directly a file.
     *
     * @param fileId must be a valid id.
     */
    private void openTrackScreen(Long fileId, int pluginId) {
        Intent intent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);

        // The plugin id is forwarded unchanged and may be -1 when the launch intent had none.
        intent.putExtra("id", fileId);
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);

        // CLEAR_TOP with SINGLE_TOP reuses an existing track screen and removes activities above
        // it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Updates the visibility of the side menu items just before the menu is shown.
     */
    private void updateNavigationMenu(final NavigationView navigationView) {
        final Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.menuid_mainscreen_upgradeLink);
        // Items may be missing from the drawer menu, so each is looked up and changed only if
        // present.
        if (item != null) {
            item.setVisible(SubscriptionHelper.create().isSubscriptionFlowEnabled());
        }

        MenuItem menuItem = menu.findItem(R.id.menuid_mainscreen_my_connections);
        if (menuItem != null) {
            CompositeDisposable compositeDisposable = getLifecycleSubscriptions();

            // Refreshes the services, loads them, and shows My Connections only when the list is
            // non-empty. The visibility is set on the main thread once loading finishes, so the
            // item can change after the drawer is already open.
            Disposable disposable = controller
                    .getServices()
                    .refreshCompletable()
                    .andThen(ServiceInfoHelper.loadServicesAsync(controller))
                    .map(servicesList -> !servicesList.isEmpty())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(menuItem::setVisible, DisposableUtils.LOG_ERROR);
            // This local disposable is separate from the field used by refreshSubscription. It is
            // tied to the lifecycle subscriptions.
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Applies one visibility to every item in the set. An empty set changes nothing.
     */
    private void setMenuItemsVisible(boolean visible, Set<MenuItem> itemList) {
        for (MenuItem item : itemList) {
            item.setVisible(visible);
        }
    }

    @Override
    public View getHeaderView() {
        // The toolbar serves as the header view.
        return findViewById(R.id.toolbar);
    }

    /**
     * Called before another widget screen is shown: the action mode of the current grid is
     * finished, so it does not stay over the new screen.
     */
    public void prepareForScreenChange() {
        if (mainScreenController != null) {
            clearActionMode();
        }
    }

    /**
     * Finishes the action mode of the current grid view, if any.
     */
    public void clearActionMode() {
        // Falls back to the thumbnails view when there is no current grid. It expects
        // mainScreenController to be set, which onActivityResult does not check before calling.
        ThumbnailsGridView gridView = mainScreenController.getCurrentGridView();
        if (gridView == null) {
            gridView = mainScreenController.getThumbnailsView();
        }
        if (gridView == null) {
            return;
        }
        // Only grids whose settings are a FullSourceViewController carry an action mode. Other
        // grids leave the bar untouched.
        ActionMode currentActionMode = gridView.getSettings() instanceof FullSourceViewController
                ? ((FullSourceViewController) gridView.getSettings()).getActionMode() : null;
        if (currentActionMode != null) {
            currentActionMode.finish();
            // Ending the action mode restores the bottom bar, which was hidden when the mode
            // started.
            setBottomBarVisible(true);
        }
    }

    /**
     * Returns the drawer layout for the activity.
     */
    public DrawerLayout getDrawerLayout() {
        // Looked up on every call instead of cached. It returns null if the layout has no drawer.
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Checks whether the side menu is closed.
     *
     * @return true if the menu is closed
     */
    public boolean isSideMenuClosed() {
        // Only the start-side drawer counts. An open end-side drawer is still reported as closed.
        return !getDrawerLayout().isDrawerOpen(Gravity.START);
    }

    /**
     * Expands the app bar if requested and shows the tabs on marker views.
     *
     * @param show boolean
     */
    @Override
    public void setToolbarShown(boolean show) {
        // Only expands: passing false does not collapse the app bar. Marker-view tabs are shown in
        // both cases.
        if (show) {
            AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
            if (appBar != null) {
                appBar.setExpanded(show, true);
            }
        }
        if (getPageView() instanceof MarkerView) {
            View tabs = findViewById(R.id.tablayout);
            if (tabs != null) {
                tabs.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the visibility of the side banner according to build configuration.
     */
    public void updateSideMenuBanner(boolean forced) {
        try {
            final FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.sidemenu_banner_container);
            String url = getResources().getString(R.string.sidemenu_banner_link_url);
            // forced shows the banner even without a URL. For example, updateSideMenuBanner(false)
            // with a blank URL hides it, and true shows it.
            boolean show = forced || StringUtils.isNotBlank(url);

            runOnUiThread(() -> bannerLayout.setVisibility(show ? View.VISIBLE : View.GONE));
        } catch (Exception e) {
            // Any exception during the lookup is logged at debug level and leaves the banner as it
            // was.
            AppLogger.debug(TAG, () -> "Error updating the visibility of the side menu banner", e);
        }
    }

    /**
     * It is called for performing some action as a result of the activity launched with "startActivityForResult"
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handle activities launched with startActivityForResult

        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // Both label results first finish the current action mode, then pass the result
                // data and controller to the label helpers.
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    clearActionMode();
                    getActivity2();
                    ActivityResultUtils.handleAddItemsToLabel(data, this, controller);
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    clearActionMode();
                    getActivity2();
                    ActivityResultUtils.handleCreateLabelWithItems(data, this, controller);
                }
            }
        } else if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            // The selected directory is handed to the current grid's file-action listener, along
            // with the forced flag, which defaults to false.
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_PATH_SELECTED")) {

                final File selectedDirectory = (File) data.getSerializableExtra("RESULT_PATH_SELECTED");

                AppLogger.debug(TAG, () -> "Selected path result: " + selectedDirectory.getPath());

                if (mainScreenController != null) {
                    FileActionListener currentGridViewState = mainScreenController.getGridViewState();

                    if (currentGridViewState != null) {
                        final boolean forceBWS = data.getBooleanExtra("PARAM_BWS_FORCED", false);
                        currentGridViewState.onFileAction(selectedDirectory, this, forceBWS);
                    }
                }

            }
        } else if (requestCode == 134) {
            if (resultCode == RESULT_OK) {

                // On success, the pic-of-the-day controller resolves a date to an item id and
                // calls navigateToItem. On failure, a long toast says the gallery is still
                // loading.
                ServiceFactory
                        .createPicOfTheDayController(this)
                        .goToDate(this::navigateToItem, throwable -> {
                            Toast.makeText(this, R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
                        });
            }
        } else if (requestCode == 137) {
            // Request code 137 leads only to the one-time family invite message, whatever the
            // result code.
            showFamilyInviteIfNeeded();
        } else if (requestCode == 138) {
            // Returning from the TV panel web view, started with 138 in openTvPanel, rechecks the
            // TV status for any result code.
            checkTvUser();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only with the drawer closed does it reach the
        // controller.
        if (!isSideMenuClosed()) {
            getDrawerLayout().closeDrawers();
        } else {
            mainScreenController.onBackPressed3();
        }

        // Tooltips are dismissed on every back press, whichever branch ran.
        TooltipManager.dismissTooltips(this);
    }

    /**
     * Intent builder for this screen.
     */
    public static class ScreenBuilder extends IntentBuilder {

        protected ScreenBuilder(Class activity) {
            super(activity);
        }

        public static ScreenBuilder create(Class activity) {
            return new ScreenBuilder(activity);
        }

        public ScreenBuilder navigateToItem(long id) {
            // Sets the extra that onNewIntent reads to open the gallery at that item.
            this.extras.putLong("navigatetoitem", id);
            return this;
        }
    }

    private class DrawerToggleListener extends ActionBarDrawerToggle {
        /**
         * The last offset seen, so the listener can detect the moment the drawer starts opening
         * from fully closed.
         */
        private float mSlideOffset = 0.0f;

        public DrawerToggleListener(Activity activity, DrawerLayout drawerLayout) {
            super(activity, drawerLayout, R.string.accessibility_open_drawer, R.string.accessibility_close_drawer);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // The pending action runs only when dragging and settling end, then is cleared so it
            // runs at most once.
            if (newState == DrawerLayout.STATE_IDLE) {
                if (pendingDrawerAction != null) {
                    runOnUiThread(pendingDrawerAction);
                    pendingDrawerAction = null;
                }
            }
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            // Refreshes the menu so items hidden while open come back, and reports the current
            // screen as opened again.
            invalidateOptionsMenu();
            AndroidMainScreen.this.show2();
        }

        @Override
        public void onDrawerOpened(final View drawerView) {
            mainScreenController.trackSideMenuActivity();
        }

        @Override
        public void onDrawerSlide(View drawerView, final float slideOffset) {
            // Passes 0 to the base toggle, which keeps its drawer icon at the closed position
            // while the drawer moves.
            super.onDrawerSlide(drawerView, 0);

            // At offset 0 the drawer is fully closed, so the menu is refreshed and tooltips are
            // dismissed. On the first movement away from 0, for example 0 to 0.1, the same happens
            // once. Later steps such as 0.1 to 0.5 do nothing.
            if (slideOffset == 0) {
                invalidateOptionsMenu();
                drawerView.post(new Runnable() {
                    @Override
                    public void run() {
                        TooltipManager.dismissTooltips(AndroidMainScreen.this);
                    }
                });
            } else if (mSlideOffset == 0 && slideOffset > mSlideOffset) {
                drawerView.post(() -> TooltipManager.dismissTooltips(AndroidMainScreen.this));
                invalidateOptionsMenu();
            }

            mSlideOffset = slideOffset;
        }
    }

    public void navigateToItem(long id) {
        // Ids of zero or less are ignored, so a missing or empty extra does nothing.
        if (id > 0) {
            mainScreenController.openGalleryAtPosition(id);
        }

    }

    @Override
    public boolean isCancelable() {
        // The main screen cannot be cancelled as a progress screen.
        return false;
    }

    /**
     * Messages are taken on any thread; onBusMessage moves view work to the UI thread itself.
     */
    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    /**
     * this method is a callback of each message sent by eventbus
     *
     * @param msg: the message sent
     */
    @Override
    public void onBusMessage(BusMessage msg) {
        // View work is posted with runOnUiThread, because isMainThreadRequired lets messages
        // arrive on any thread.
        if (msg instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            runOnUiThread(() -> {
                if (mainScreenController != null) {
                    mainScreenController.updateAccountInfo(menuAccountView, profileHelper);
                }
            });
        } else if (msg instanceof Cast.DisconnectCastMessage) {
            runOnUiThread(() -> {
                // The cast is reset and closed, and both menu invalidations run so the cast item
                // is rebuilt.
                cast.reset();
                cast.close();
                supportInvalidateOptionsMenu();
                invalidateOptionsMenu();
            });
        } else if (msg instanceof ScanMessage) {

            // update PicOfTheDay
            int type = ((ScanMessage) msg).getType();
            // Only scan type 2 changes the pic-of-the-day state. It clears the pending flag,
            // refreshes, and posts a UI update message on the event bus, all on the calling
            // thread.
            if (type == 2) {
                controller.getConfiguration().setPicOfTheDayPending(false);
                controller.getConfiguration().refreshPicOfTheDay();
                EventBus.getInstance().post(new PicOfTheDayUpdateUIMessage());
            }
        } else if (msg instanceof BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage) {
            // Hides the bottom bar while an action mode is active and restores it when the mode
            // ends. These messages arrive only between onResume and onPause.
            runOnUiThread(() -> setBottomBarVisible(/* visible= */true));
        } else if (msg instanceof BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) {
            runOnUiThread(() -> setBottomBarVisible(/* visible= */false));
        } else if (msg instanceof RemoteFeatureHintCheckBusMessage) {
            // A push-triggered feature-hint check is scheduled as background work rather than run
            // here.
            checkFeatureHintFromPush();
        }
    }

    /**
     * Showing and hiding this screen needs no handling here. Tracking is done through show2
     * instead.
     */
    @Override
    public void onScreenShown() {

    }

    @Override
    public void onScreenHidden() {

    }
}
