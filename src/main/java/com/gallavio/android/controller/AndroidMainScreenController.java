/*
 * Drives the Android main screen's bottom navigation. It maps each WidgetId to a navigation bar
 * item and back, builds or finds the fragment for a widget, shows it as a tab and registers it
 * with the base MainScreenController through addScreen. Tab fragments are saved to and restored
 * from instance state by their fragment tags, and non-current tabs are detached after a restore.
 * It also ties a Wi-Fi lock to screen readiness and full refreshes, reports login or signup
 * analytics, fills the account menu view, enables idle sources and opens labels from
 * notifications.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.MainScreenTabs;
import com.gallavio.android.activities.TabFragmentHelper;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.fragments.AlbumsGridFragment;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountStorageInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.MarkerView;
import com.gallavio.client.ui.view.ThumbnailsScreenView;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.folders.ui.FoldersFragment;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.ui.common.IntentLauncher;
import com.gallavio.ui.share.ShareFragment;
import com.gallavio.uploadall.FirstSyncChecker;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.google.android.material.appbar.AppBarLayout;

import app.analytics.AuthenticationReporter;
import app.db.RefreshablePluginConfig;
import app.db.SourceContext;
import app.di.ServiceFactory;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidMainScreenController extends MainScreenController implements MainScreenTabs {

    /**
     * Application context taken from the given context, used for the Wi-Fi lock, permission checks
     * and resources instead of the screen's activity.
     */
    protected final Context appContext;

    public AndroidMainScreenController(Context context,
                                       Controller controller,
                                       AndroidMainScreen mainScreen,
                                       IntentLauncher intentLauncher) {

        super(controller,
                mainScreen,
                PlatformLocator.getResources(),
                intentLauncher);

        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns the fragment of the content store page with the given id.
     */
    private Fragment findFragment(int id) {
        // Looks up the content store page by id and casts its grid view to a Fragment; the gallery
        // uses id 2048.
        return (Fragment)controller.getContentStore().getSourceById(id).getGridView();
    }

    public void resetAndClose() {
        // This work runs on the io scheduler. The cloud is checked only when the reporter says the
        // login is still unreported: an empty cloud reports AUTHENTICATION_COMPLETED_SIGNUP, a
        // non-empty one AUTHENTICATION_COMPLETED_LOGIN, and errors of that inner chain are logged.
        AuthenticationReporter
            .createReporter(AnalyticsRegistry.monitor)
            .checkLoginReported()
            .filter(needsReport -> true)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(needsReport -> {
                if(needsReport) {
                    final FirstSyncChecker firstSyncChecker = ServiceFactory.createFirstSyncChecker();
                    firstSyncChecker
                        .isFirstSync()
                        .filter(firstSync -> true)
                        .flatMapSingle(firstSync -> {
                            return firstSyncChecker
                                .isCloudEmpty()
                                .map(cloudEmpty -> {
                                    if(cloudEmpty) {
                                        AppLogger.debug("AndroidMainScreenController", () -> "This is the first sync and cloud is empty - seems a signup");
                                        return Event.AUTHENTICATION_COMPLETED_SIGNUP;
                                    } else {
                                        AppLogger.debug("AndroidMainScreenController", () -> "This is the first sync but cloud is not empty - seems a login");
                                        return Event.AUTHENTICATION_COMPLETED_LOGIN;
                                    }
                                });
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(event -> AuthenticationReporter
                            .createReporter(AnalyticsRegistry.monitor)
                            .reportLoginOrSignup(event), DisposableUtils.LOG_ERROR);
                } else {
                    AppLogger.debug("AndroidMainScreenController",
                        () -> "No need to report at this time, it was already done or the authentication was not tracked as started yet");
                }
            });
    }

    public void showFamilyInviteSnackbar() {
        // On Android the user is redirected to the account settings screen.
        Activity activity = (Activity) screenHost;
        // screenHost must be an Activity here, or the cast throws ClassCastException.
        uiContext.start(activity, AndroidAccountSettingsScreen
                .createTabLauncher()
                .build(activity));
    }

    public void handleJoinLabelInvite() {
        screenHost.dismiss();
        // The subscription screen opens only through the cancel callback registered here, which
        // hands it the screen host as an optional.
        screenHost.setOnCancel(() -> {
            SubscriptionHelper helper = SubscriptionHelper.create();
            helper.openSubscription(OptionalValue.of(screenHost));
        });
    }

    @Override
    public int indexOfWidget(WidgetId widgetId) {
        // Maps a widget to its navigation bar item id, and widgets without an item give 0;
        // widgetForIndex is the reverse mapping.
        switch(widgetId) {
            case GALLERY_WIDGET:
                return R.id.navigation_bar_gallery;
            case HIGHLIGHT_WIDGET:
                return R.id.navigation_bar_highlights;
            case FOLDERS_WIDGET:
                return R.id.navigation_bar_folders;
            case ALBUM_WIDGET:
                return R.id.navigation_bar_album;
            case SHARE_WIDGET:
                return R.id.navigation_bar_share;
            default:
                return 0;
        }
    }

    public void saveTabsState(Bundle state) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidMainScreenController", "saveTabsState");
        }

        // Writes two keys that restoreTabsState reads back. CURRENT_TABS_TAG holds the tag of
        // every registered screen, in order. CURRENT_TAB_TAG holds the current screen's tag, which
        // is null when there is no current screen or it has no tag. A null bundle saves nothing.
        if (state != null) {
            Vector screens = getScreens();
            if (screens != null) {
                String[] currentTabsTag = new String[screens.size()];
                for (int i = 0; i < screens.size(); ++i) {
                    // Each registered screen must be a Fragment, or this cast throws.
                    currentTabsTag[i] = getTabTag((Fragment)(LifecycleScreen)screens.elementAt(i));
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug("AndroidMainScreenController", "Saving tab tag: " + currentTabsTag[i]);
                    }
                }
                state.putStringArray("CURRENT_TABS_TAG", currentTabsTag);
            }
            String currentTabTag = getTabTag((Fragment)getCurrentScreen());
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("AndroidMainScreenController", "Saving current tab tag: " + currentTabTag);
            }
            state.putString("CURRENT_TAB_TAG", currentTabTag);
        }
    }

    @Override
    public WidgetId widgetForIndex(int id) {
        // Unknown ids, 0 included, fall back to getDefaultWidgetId instead of failing.
        switch(id) {
            case R.id.navigation_bar_album:
                return WidgetId.ALBUM_WIDGET;
            case R.id.navigation_bar_folders:
                return WidgetId.FOLDERS_WIDGET;
            case R.id.navigation_bar_gallery:
                return WidgetId.GALLERY_WIDGET;
            case R.id.navigation_bar_highlights:
                return WidgetId.HIGHLIGHT_WIDGET;
            case R.id.navigation_bar_share:
                return WidgetId.SHARE_WIDGET;
            default:
                return getDefaultWidgetId();
        }
    }

    @Override
    protected void onFullRefresh() {
        super.onFullRefresh();

        AppInitializer initializer =
                AppInitializer.getInstanceForContext(appContext);
        // Pairs with onScreenReady: the Wi-Fi lock taken when the screen is ready is released once
        // a full refresh has run.
        initializer.releaseWifiLock();
    }

    @Override
    protected void onScreenReady() {
        super.onScreenReady();

        AppInitializer initializer =
                AppInitializer.getInstanceForContext(appContext);
        initializer.acquireWifiLock(appContext);
    }

    @Override
    protected boolean isConnected() {
        return PermissionManager.PermissionChecker.create(appContext).hasStoragePermission();
    }

    public void restoreTabsState(Bundle state) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidMainScreenController", "restoreTabsState");
        }

        // A null bundle restores nothing and detaches nothing.
        if (state != null) {
            String[] currentTabs = state.getStringArray("CURRENT_TABS_TAG");
            if (currentTabs != null) {
                for (String tab : currentTabs) {
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug("AndroidMainScreenController", "Restoring tab: " + tab);
                    }
                    // Tags without a matching fragment, and fragments that are not a
                    // LifecycleScreen, are skipped.
                    Fragment fragment = TabFragmentHelper.findByTag((FragmentActivity)screenHost, tab);

                    if (fragment instanceof LifecycleScreen) {
                        addScreen((LifecycleScreen) fragment);
                    }
                }
            }
            String currentTab = state.getString("CURRENT_TAB_TAG");
            if (currentTab != null) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("AndroidMainScreenController", "Restoring current tab: " + currentTab);
                }
                Fragment fragment = TabFragmentHelper.findByTag((FragmentActivity)screenHost, currentTab);

                if (fragment instanceof LifecycleScreen) {
                    // The current tab becomes currentScreen and is registered again.
                    // onHiddenChanged(false) then tells the fragment it is visible, even when it
                    // is not a LifecycleScreen.
                    currentScreen = (LifecycleScreen) fragment;
                    addScreen(currentScreen);
                }

                // Notify the current screen about the content/fragment being shown.
                if (fragment != null) {
                    fragment.onHiddenChanged(false);
                }
            }

            // Detach the screens that don't need to be created at startup time
            for (LifecycleScreen screen : getScreens()) {
                // The comparison is by reference against getCurrentScreen(), which the block above
                // may have just set.
                if (screen != getCurrentScreen()) {
                    TabFragmentHelper.detach((FragmentActivity)screenHost, (Fragment) screen);
                }
            }
        }
    }

    public int getWidgetPluginId(int widgetId) {
        // Only the gallery maps to plugin id 2048: R.id.navigation_bar_gallery gives
        // GALLERY_WIDGET and so 2048, and any other known item gives 0. An unknown id goes through
        // getDefaultWidgetId, so it gives 2048 only if that default is the gallery.
        switch (widgetForIndex(widgetId)) {
            case GALLERY_WIDGET:
                return 2048;
            default:
                return 0;
        }
    }

    @Override
    protected LifecycleScreen createScreen(WidgetId widgetId) {
        ((AndroidMainScreen) screenHost).prepareForScreenChange();
        // The screen shown so far is passed to showTab along with the widget's ordinal.
        Fragment current = (Fragment) currentScreen;
        FragmentActivity activity = (FragmentActivity) screenHost;

        AppBarLayout appBar = (AppBarLayout) activity.findViewById(R.id.appbar);
        // The app bar is expanded on every screen change when the layout has one.
        if (appBar != null) {
            appBar.setExpanded(true);
        }

        LifecycleScreen screen = (LifecycleScreen) TabFragmentHelper.showTab(this, activity, current, widgetId.ordinal(), false);
        addScreen(screen);

        // The tabs are only shown for marker views
        HorizontalScrollView tabs = (HorizontalScrollView) activity.findViewById(R.id.tablayout);
        // Tabs are hidden for any screen that is not a MarkerView; this method never makes them
        // visible again.
        if (!(screen instanceof MarkerView)) {
            tabs.setVisibility(View.GONE);
        }
        return screen;
    }

    @Override
    public Fragment createWidgetFragment(int screenIndex) {
        // screenIndex is a WidgetId ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        WidgetId widgetId = WidgetId.values()[screenIndex];

        Fragment fragment = null;

        switch(widgetId) {
            case GALLERY_WIDGET:
                // The gallery reuses the grid view of content store page 2048 instead of creating
                // a fragment.
                fragment = findFragment(2048);
                break;

            case HIGHLIGHT_WIDGET: {
                fragment = new HighlightsFragment();

                Bundle arguments = new Bundle();
                // Highlights are set up through arguments: flashback labels only, plugin 2048, a
                // grid layout, and a minimum cell size in pixels from the highlight_card_min_width
                // dimension.
                arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                        new String[] { Labels.Origin.FLASHBACK.toString() });

                arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM",
                        2048);

                arguments.putString("EXTRA_LAYOUT_TYPE",
                        "GRID");

                Resources res = appContext.getResources();
                int columnWidth = res.getDimensionPixelSize(R.dimen.highlight_card_min_width);

                arguments.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE",
                        columnWidth);
                fragment.setArguments(arguments);
                break;
            }

            case FOLDERS_WIDGET:
                // Returns at once, so unlike the other cases the folders fragment is neither
                // logged nor passed to addScreen here.
                return new FoldersFragment();

            case ALBUM_WIDGET:
                fragment = AlbumsGridFragment.newInstance(appContext);
                break;

            case SHARE_WIDGET:
                fragment = new ShareFragment();
                break;
        }

        // A widget with no case in the switch leaves fragment null; that is logged and null is
        // returned.
        if (fragment != null) {
            final Fragment fragmentRef = fragment;
            AppLogger.trace("AndroidMainScreenController", () -> "Created fragment for widget id " + widgetId.toString());

            addScreen((LifecycleScreen) fragmentRef);
        } else {
            AppLogger.info("AndroidMainScreenController", () -> "Cannot find an appropriate fragment for widget id " + screenIndex);
        }

        return fragment;
    }


    @Override
    public String getWidgetTag(int screenIndex) {
        // Uses the same ordinal lookup as createWidgetFragment; a widget without a case gives a
        // null tag.
        WidgetId widgetId = WidgetId.values()[screenIndex];
        String tag = null;
        switch(widgetId) {
            case GALLERY_WIDGET:
                tag = "AndroidSourcePagerView_" + widgetId.toString();
                break;
            case HIGHLIGHT_WIDGET:
                tag = "HighlightsFragment";
                break;
            case FOLDERS_WIDGET:
                tag = "FoldersFragment";
                break;
            case ALBUM_WIDGET:
                tag = "LabelsFragment_" + widgetId.toString();
                break;
            case SHARE_WIDGET:
                tag = "ShareFragment";
                break;
        }

        return tag;
    }

    public String getTabTag(Fragment tab) {
        String result = null;
        if (tab != null) {
            // Null for a null tab or for a fragment added without a tag.
            result = tab.getTag();
        }

        return result;
    }

    @Override
    protected void destroyScreen(LifecycleScreen screen) {
        // Screens that are not Fragments are ignored.
        if (screen instanceof Fragment) {
            TabFragmentHelper.remove((FragmentActivity)screenHost, (Fragment)screen);
        }
    }

    /**
     * Bus messages end in croutons and screen changes, so they are delivered on the main thread.
     */
    @Override
    public boolean isMainThreadRequired() {
        return true;
    }

    @Override
    protected void resetScreenView() {
        super.resetScreenView();
    }

    /**
     * Enable discarded sources for this controller.
     */
    public void queueUnsyncedSources(Controller controller) {

        // Only sources that are available and disabled get enabled, and the configuration is
        // notified once per source changed; enabled or unavailable sources are left as they are.
        Enumeration<BaseSyncSource> allSources = controller.getContentStore().getSources();

        while (allSources.hasMoreElements()) {
            BaseSyncSource source = allSources.nextElement();

            RefreshablePluginConfig pluginConfig = source.getConfig();

            if (source.isAvailable() && !pluginConfig.isEnabled()) {
                pluginConfig.setEnabled(true);
                controller.getConfiguration().notifySourceChanged(source);
            }
        }
    }

    /**
     * Populate account info custom view
     */
    public void updateAccountInfo(MenuAccountView accoutView, ProfileHelper helper) {
        if(accoutView != null) {
            Configuration configuration = controller.getConfiguration();
            byte[] pictureData = configuration.getUserPicture();
            // A null picture leaves the image as it is, one of 0 or 1 bytes selects the default
            // image, and anything longer is decoded.
            if (pictureData != null) {
                if (pictureData.length > 1) {
                    accoutView.setAccountImage(accoutView.decodeAccountImage(configuration.getUserPicture()));
                } else {
                    // Use the default image, no profile picture is set
                    accoutView.setAccountImage(null);
                }
            }

            AccountStorageInfo accountStorageInfo = new AccountStorageInfo();
            // The unlimited-storage marker is only ever hidden here, never shown.
            if (!accountStorageInfo.isUnlimited()) {
                accoutView.setUnlimitedStorageVisible(false);
            }
            accoutView.setStorageText(accountStorageInfo.formatStorageText());

            // helper only decides whether the name is set; the name itself comes from the static
            // ProfileHelper.getDisplayName on the configuration.
            if (helper != null) {
                String accountDisplayName = ProfileHelper.getDisplayName(configuration);
                accoutView.setAccountName(accountDisplayName);
            }
        }
    }

    public void openLabelFromNotification(long labelId, String payload) {
        AppLogger.info("AndroidMainScreenController", () -> "Going to open the label scree for notification: " +
                "labelId " + labelId + " notificationType: " + payload);

        // Gets the label and open it
        Label label = controller.getLabels().getLabelById(labelId);

        // The label returned by getLabelById goes to the UI state as it is, together with the
        // notification payload.
        showLabel(payload, label);
    }

    private void showLabel(String payload, Label label) {
        Controller.getInstance().getUiState().openLabel(label, payload);
    }


    public void trackItemOpened(Activity activity, LifecycleScreen screen){
        AnalyticsExtras extras = new AnalyticsExtras();
        ActivityName activityName = null;
        // Thumbnail screens log a named screen with the content name as the ITEM extra. A family
        // view is flushed and logs nothing here. Any other screen, or a thumbnail screen without
        // an activity name, logs a plain activity.
        if(screen instanceof ThumbnailsScreenView) {
            ThumbnailsScreenView sourcePage = (ThumbnailsScreenView) screen;
            SourceContext sourceContext = sourcePage.getContentMetadata();
            activityName = sourcePage.getActivityName();
            extras.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toNameExtraValue(sourceContext.getName()));
        } else if(screen instanceof FamilyView){
            FamilyView familyView = (FamilyView) screen;
            familyView.flush();
            return;
        }

        if(activityName != null){
            AnalyticsRegistry.monitor.logScreen(activity, activityName, extras);
        } else {
            AnalyticsRegistry.monitor.logActivity(activity, extras);
        }
    }

    @Override
    protected void confirmEmailValidation(String token) {
        // screenHost must also be a Screen for this cast.
        ServiceFactory.createConfirmEmailPresenter((Screen) screenHost).confirmEmail(token);
    }
}
