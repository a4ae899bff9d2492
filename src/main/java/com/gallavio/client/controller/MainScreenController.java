/*
 * Drives the main screen: it tracks which widget is current, creates widget screens through
 * abstract hooks that a platform subclass supplies, and routes lifecycle, back-press and bus
 * events to the registered screens. The constructor copies its collaborators from the Controller,
 * registers for five bus message types and sets up two Rx pipelines. One pipeline checks the
 * subscription state when upload status reports that the back end can be queried. The other
 * refreshes data sources after a resume. onResume feeds the resume pipeline and checks for unread
 * family items, while onDestroy destroys the screens, unregisters the bus listeners and disposes
 * every pipeline.
 */
package com.gallavio.client.controller;

import com.gallavio.org.json.me.JSONObject;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.monitor.Flushable;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.services.ServiceInfoHelper;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.FileActionListener;
import com.gallavio.client.ui.ProgressCallback;
import com.gallavio.client.ui.ProgressDialogScreen;
import com.gallavio.client.ui.ResumableScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.view.BackPressListener;
import com.gallavio.client.ui.view.ThumbnailsScreenView;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.profile.ProfileModel;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.ui.common.IntentLauncher;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;
import app.db.SourceRegistry;
import app.messages.MessageResolver;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Platform-independent controller logic for the main screen.
 */
public abstract class MainScreenController implements ViewLifecycle, BusSubscriber {


    /**
     * The main screen always reports itself as non-modal.
     */
    public boolean isModal() {
        return false;
    }

    /**
     * Subclass hook that handlePendingInvites calls only with a non-blank pending token; the token
     * property is removed afterwards even if this hook throws.
     */
    protected abstract void confirmEmailValidation(String emailValidationToken);

    /**
     * Widgets the main screen can show; their position in the UI comes from the subclass mappings
     * indexOfWidget and widgetForIndex, not from the enum ordinal.
     */
    public enum WidgetId {
        GALLERY_WIDGET,
        MUSIC_WIDGET,
        HIGHLIGHT_WIDGET,
        ALBUM_WIDGET,
        FOLDERS_WIDGET,
        SHARE_WIDGET
    }

    /**
     * This initializer calls the abstract indexOfWidget before any subclass constructor has run,
     * so a subclass implementation must not depend on its own instance fields; it also reads the
     * default widget through the Controller singleton, which must already exist. The field changes
     * only through setWidgetIndex.
     */
    private int widgetIndex = indexOfWidget(getDefaultWidgetId());
    /**
     * Screens registered through addScreen; the lifecycle callbacks fan out over this vector.
     * reloadScreens(true) and onDestroy replace it with a new vector instead of clearing it.
     */
    protected Vector<LifecycleScreen> screens = new Vector<LifecycleScreen>();
    /**
     * Set by showWidget; null before the first widget is shown and after a reload or destroy, and
     * onBackPressed3 does nothing while it is null.
     */
    protected LifecycleScreen currentScreen = null;
    /**
     * Emits once per onResume; the constructor's pipeline turns these emissions into delayed,
     * throttled data-source refreshes.
     */
    private final PublishSubject<Boolean> resumeSubject = PublishSubject.create();

    /**
     * Holds the constructor's two subscriptions plus one unread-check subscription added on every
     * onResume call; all of them are disposed together in onDestroy.
     */
    private final CompositeDisposable disposables;

    /**
     * The host screen; isActive, closeScreen and showWidgetAtIndex check it for null, while the
     * other methods call it directly.
     */
    protected final ProgressDialogScreen screenHost;
    protected final Configuration configuration;
    /**
     * The controller's UI-state navigator, used for screen changes, croutons, snackbars and
     * dialogs.
     */
    protected final ScreenNavigator notifier;
    protected final SourceRegistry sourceManager;
    /**
     * Resolves UI strings by key; callers substitute placeholders such as ${SERVICE_NAME} or
     * ${APP_NAME} in the returned text.
     */
    protected final MessageResolver resourceStrings;
    protected final Customization customization;
    /**
     * Notification controller that onResume clears and then re-enables.
     */
    protected final NotificationController lifecycle;
    protected final IntentLauncher uiContext;
    protected final Controller controller;
    /**
     * Queried on each resume for unread family items and marked read after the family snackbar is
     * shown.
     */
    private FamilySnackbarNotificationController rxBus;

    /**
     * The controller must be non-null because every collaborator field is read from it; screenHost
     * and intenter are stored as given.
     */
    public MainScreenController(
            final Controller controller,
            ProgressDialogScreen screenHost,
            PlatformFeatures platformFeatures,
            IntentLauncher intenter) {


        this.screenHost = screenHost;
        this.configuration = controller.getConfiguration();
        this.notifier = controller.getUiState();
        this.sourceManager = controller.getContentStore();
        this.resourceStrings = controller.getCoreServices();
        this.customization = controller.getCustomization();
        this.lifecycle = controller.getNotificationController();
        this.uiContext = intenter;
        this.controller = controller;

        // Created before the pipelines so that onResume can query it.
        rxBus = new FamilySnackbarNotificationController();
        // Bus listeners are registered before the disposables exist; onDestroy unregisters both, so
        // the registrations here and in unregisterBusListeners must stay matched.
        registerBusListeners();
        disposables = new CompositeDisposable();
        // Only true upload-status emissions pass; the first of them in any ten-minute window
        // triggers a subscription query, and checkSubscriptionState then runs on the main thread
        // when the query yields false. For example, true emissions at minutes 0, 3 and 11 cause
        // queries at minutes 0 and 11 only. The takeUntil test uses the constructor argument, so
        // it ends the stream only if the host was passed as null.
        disposables.add(
                UploadStatusHolder.getInstance()
                        .observe()
                        .takeUntil(__ -> screenHost == null)
                        .filter(canQueryBackEnd -> canQueryBackEnd)
                        .throttleFirst(10, TimeUnit.MINUTES)
                        .flatMap(__ -> queryEmailNotSet())
                        .filter(emailNotSet -> !emailNotSet)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                isSet -> checkSubscriptionState(),
                                DisposableUtils.LOG_ERROR));

            /*
             * Wait 2 seconds before resuming sync, and throttle it to once a minute.
             */
        disposables.add(
                resumeSubject
                        .delay(2, TimeUnit.SECONDS)
                        .throttleFirst(1, TimeUnit.MINUTES)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                notHere -> refreshDataSources(),
                                DisposableUtils.LOG_ERROR));

    }

    /**
     * Hands every registered screen to the subclass destroyScreen hook; it leaves the vector and
     * currentScreen as they are.
     */
    private void destroyAllScreens() {
        if (getScreens() != null) {
            for (LifecycleScreen s : getScreens()) {
                destroyScreen(s);
            }
        }
    }

    /**
     * Used when back is pressed on the default widget: it tears down all the screens first and
     * then closes the host.
     */
    private void resetAndClose() {
        destroyAllScreens();
        closeScreen();
    }

    /**
     * The snackbar action opens the family screen through showScreen, which dismisses the host and
     * shows the target from the cancel callback. markRead is subscribed right after the snackbar
     * appears, whether or not the user taps it, and failures are only logged.
     */
    private void showFamilyInviteSnackbar() {
        String text = resourceStrings.lookup("new_items_in_your_family_snackbar_text");
        String actionLabel = resourceStrings.lookup("new_items_in_your_family_snackbar_action");
        Runnable action = () -> showScreen(Controller.ScreenID.FAMILY_SCREEN);
        notifier.showSnackbar(screenHost, text, actionLabel, action, DisposableUtils.EMPTY_RUNNABLE);
        rxBus
                .markRead()
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }

    /**
     * Reads the default widget from the Controller singleton's customization, not from the
     * controller field, so the method can be called statically and during field initialization.
     */
    public static MainScreenController.WidgetId getDefaultWidgetId() {
        return Controller.getInstance().getCustomization().getDefaultWidgetId();
    }

    /**
     * Stores the join label invite data and opens the shared label screen.
     */
    private void handleJoinLabelInvite() {
        // Copies each of the three optional fields to its own global property only when that field
        // is present. JOIN_LABEL is removed and the shared label screen is shown only after
        // parsing succeeds. On a JSONException both steps are skipped, so JOIN_LABEL stays set and
        // the next handlePendingInvites call tries again.
        final String encodedInviteInfo = (String) Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL);
        try {
            com.gallavio.org.json.me.JSONObject joinLabelPayload = new com.gallavio.org.json.me.JSONObject(encodedInviteInfo);
            String label_token = joinLabelPayload.optString("joinLabelToken", (String) null);
            if (label_token != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_TOKEN, label_token);
            }
            String label_name = joinLabelPayload.optString("sourceName", (String) null);
            if (label_name != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_NAME, label_name);
            }
            String source_type = joinLabelPayload.optString("sourceTypes", (String) null);
            if (source_type != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES, source_type);
            }
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL);

            notifier.showScreen(Controller.ScreenID.SHARED_LABEL_SCREEN_ID);

        } catch (JSONException jsonException) {
            AppLogger.error("MainScreenController", () -> "Error while parsing JOIN_LABEL token: " + encodedInviteInfo,
                    jsonException);
        }
    }

    /**
     * Queries the current subscription state when subscriptions are enabled; emits false otherwise.
     */
    private ObservableSource<? extends Boolean> queryEmailNotSet() throws Exception {
        // Runs inside the upload pipeline's flatMap, so the subscription fetch blocks the thread
        // that delivers that emission. Any exception it throws reaches the subscriber's LOG_ERROR
        // handler. The downstream filter lets checkSubscriptionState run when this yields false,
        // that is, when either check is disabled or the fetched subscription is not auto-renewing.
        if (configuration.isSubscriptionsEnabled() &&
                controller.getCustomization().isSubscriptionCheckEnabled()) {
            return Observable.just(
                    new SubscriptionHandler(configuration)
                            .fetchCurrentSubscription()
                            .isAutoRenewal());
        } else {
            return Observable.just(false);
        }
    }

    /**
     * Register as a listener for:
     * RefreshMessage
     * ErrorNotification
     * DownloadTaskMessage
     * UploadTaskMessage
     * NewHighlightsBusMessage
     */
    private void registerBusListeners() {
        // These registrations are dispatched in onBusMessage and must stay in step with
        // unregisterBusListeners.
        BusRegistry.register(RefreshMessage.class, this);
        BusRegistry.register(ErrorNotification.class, this);
        BusRegistry.register(DownloadTaskMessage.class, this);
        BusRegistry.register(UploadTaskMessage.class, this);
        BusRegistry.register(NewHighlightsBusMessage.class, this);
    }

    /**
     * Opens the item screen if the manual source has an item waiting to be played.
     */
    private void showPendingOpenItemScreen() {
        // Looks up the source by the fixed id 512; nothing happens if that source, its player or
        // its playback is missing.
        BaseSyncSource source = sourceManager.getSyncSourceById(512);
        if (source != null) {
            ItemPlayer manualSourcePlayer = source.getPlayer();
            if ((manualSourcePlayer != null) && (manualSourcePlayer.getPlayback() != null)) {
                Playback playable = manualSourcePlayer.getPlayback();
                // Either condition on its own is enough to open the item screen for that source.
                if (playable.getMode() == Playback.PlaybackMode.PENDING || playable.hasPendingItems()) {
                    // we have a pending file => start play
                    notifier.showScreenForSource(Controller.ScreenID.OPEN_ITEM_SCREEN_ID,
                            source);
                }
            }
        }
    }

    /**
     * Does nothing without a host. When the subscription flow is enabled, it shows the
     * grace-period message if a delete date exists and the upgrade dialog if none exists yet. When
     * the flow is disabled, it shows a plain server-full alert with an OK button.
     */
    private void checkSubscriptionState() {
        if (!isActive()) {
            return;
        }
        SubscriptionHelper helper = new SubscriptionHelper();
        if (helper.isSubscriptionFlowEnabled()) {

            if (configuration.getGraceDeleteDate() != null) {
                try {
                    // showGracePeriodMessage treats this value as a number of days; if reading it
                    // throws, the error is logged, no dialog appears and no save is scheduled.
                    long daysTillDelete = configuration.getGraceRemainingTime();
                    showGracePeriodMessage(daysTillDelete);
                    configuration.scheduleSave();
                } catch (Exception ex) {
                    AppLogger.error("MainScreenController", () -> "Failed to retrieve the remaining days of the grace period", ex);
                }
            } else { //no deletion date received yet
                String msg = resourceStrings.lookup("dialog_server_full_subscriptions_enabled");
                String title = "";
                String positiveText = resourceStrings.lookup("dialog_server_full_upgrade_option");
                String negativeText = resourceStrings.lookup("dialog_cancel");

                // The upgrade dialog has an empty title; the positive button opens the promoted
                // plan or the subscription flow, and the negative button does nothing.
                PlatformLocator.getScheduler().showTwoButtonDialog(screenHost,
                        title,
                        msg,
                        positiveText,
                        () -> openPromotedPlan(),
                        negativeText,
                        () -> {
                        });

            }
        } else {
            String msg = resourceStrings.lookup("dialog_server_full");
            DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();
            params.message = msg;
            params.positiveButton = resourceStrings.lookup("dialog_ok");
            PlatformLocator.getScheduler().showAlertDialog(screenHost, params);
        }
    }

    /**
     * Loads the services on the io scheduler and shows the croutons on the main thread; this
     * subscription is not added to disposables, so onDestroy does not cancel it.
     */
    private void loadServiceErrorCroutons() {
        Observable
                .fromCallable(() -> ServiceInfoHelper.loadServices(controller))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::showServiceCroutons,
                        error -> AppLogger.error("MainScreenController", () -> "error showing service crouton for services", error));
    }

    /**
     * blockingGet holds the calling thread, which here is the dialog button callback, until the
     * repository answers. A null result counts as no promoted plan, and the generic subscription
     * screen opens instead.
     */
    private void openPromotedPlan() {
        PlansRepository repository = new PlansRepository();

        boolean hasPromoPlan = repository
                .getPromotedPlanOrEmpty()
                .blockingGet() != null;

        if (hasPromoPlan) {
            notifier
                    .showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            SubscriptionHelper
                    .create()
                    .openSubscription(OptionalValue.of(screenHost));
        }
    }

    /**
     * Runs on the io scheduler from the resume pipeline; it passes every active source id with the
     * toggled flag false and then notifies the auto-import scheduler.
     */
    private void refreshDataSources() {
        ArrayList<Integer> sourceIds = sourceManager.getActiveSourceIds();
        PlatformLocator.getRefreshScheduler().onItemsToggled(false, sourceIds);
        PlatformLocator.getAutoImportScheduler().onFamilyChanged();
    }

    /**
     * Runs in the background and only when a profile is returned. A blank email sets the verified
     * flag to true, which asks for the email at the next start. For example, an email of "" gives
     * ask = true, while any non-blank email gives false. Exceptions are only logged, and another
     * attempt happens only when reloadScreens(true) runs again under the same conditions.
     */
    private void updateUserProfileEmail() {

        Completable.fromAction(() -> {
                    ProfileHelper ph = new ProfileHelper(controller);
                    try {
                        ProfileModel pm = ph.getProfile();
                        if (pm != null) {
                            boolean ask = false;
                            if (StringUtils.isBlank(pm.getEmail())) {
                                AppLogger.info("MainScreenController", () -> "User email is not set, will ask at next application start");
                                ask = true;
                            } else {
                                AppLogger.info("MainScreenController", () -> "User email is set, no need to ask at next application start");
                                ask = false;
                            }

                            // The bandwidth-saver-changed flag is reset to false on every
                            // successful profile read, together with the verified flag, and both
                            // are then saved.
                            configuration.setBandwidthSaverChanged(false);

                            // Set the flag for the next time the app is started
                            configuration.setVerifiedFlag(ask);
                            configuration.scheduleSave();
                        }
                    } catch (Exception ex) {
                        AppLogger
                                .info("MainScreenController", () -> "Cannot get user profile, will retry later", ex);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }


    /**
     * Must mirror registerBusListeners exactly; onDestroy relies on it so that no bus keeps
     * delivering messages to a destroyed controller.
     */
    private void unregisterBusListeners() {
        BusRegistry.unregister(RefreshMessage.class, this);
        BusRegistry.unregister(ErrorNotification.class, this);
        BusRegistry.unregister(DownloadTaskMessage.class, this);
        BusRegistry.unregister(UploadTaskMessage.class, this);
        BusRegistry.unregister(NewHighlightsBusMessage.class, this);
    }

    /**
     * Skips the work when there is no connection; otherwise it configures the sources on a new,
     * untracked thread on every call.
     */
    private void startSyncIfConnected() {
        if (!isConnected()) {
            return;
        }

        new Thread(() -> {
            controller.getSources().configure(controller.getContentStore(), controller);
        }).start();
    }

    public void showConfigurationScreen() {
        showScreen(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
    }

    public void showDocsScreen() {
        AppLogger.trace("MainScreenController", () -> "showDocsScreen");
        showScreen(Controller.ScreenID.DOCS_SCREEN);
    }

    public void showWelleZaScreen() {
        AppLogger.trace("MainScreenController", () -> "showWelleZaScreen");
        showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }

    /**
     * Shows the default widget with the column count left unchanged (-1); widgetIndex is not
     * updated by this call.
     */
    public void showHomeScreen() {

        showWidgetById(getDefaultWidgetId());

    }

    public void showMusicScreen() {
        AppLogger.trace("MainScreenController", () -> "showMusicScreen");
        showScreen(Controller.ScreenID.MUSIC_SCREEN);
    }

    /**
     * Passes the origin marker MY_CONNECTIONS=FROM_SIDEMENU so that the target screen knows it was
     * opened from the side menu.
     */
    public void showMyConnectionsScreen() {

        AppLogger.trace("MainScreenController", () -> "showMyConnectionsScreen");
        final Hashtable<String, String> params = new Hashtable<>();
        params.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        showScreenWithParams(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, params);
    }

    /**
     * Goes straight to the singleton navigator without dismissing the host, unlike the other show
     * methods.
     */
    public void showPromotedPlanScreen() {

        Controller.getInstance().getUiState()
                .showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
    }

    public void showSecureStuffScreen() {

        AppLogger.trace("MainScreenController", () -> "showSecureStuffScreen");
        showScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
    }

    /**
     * Tries three options in order: the list view of a ThumbnailsScreenView, then the current
     * screen if it is itself a grid, and otherwise the host message set to the app name. A grid
     * whose settings are null counts as missing.
     */
    protected void resetScreenView() {

        ThumbnailsGridView grid = getThumbnailsView();

        if ((grid != null) && (grid.getSettings() != null)) {
            grid.getSettings().updateActionBar();
        } else {
            grid = getCurrentGridView();
            if ((grid != null) && (grid.getSettings() != null)) {
                grid.getSettings().updateActionBar();
            } else {
                screenHost.setMessage(resourceStrings.lookup("app_name"));
            }
        }
    }

    /**
     * Acts only when the index changes, so selecting the widget that is already current does not
     * recreate its screen. For example, calling with 2 while widgetIndex is 2 does nothing.
     */
    public void setWidgetIndex(int index) {

        if (widgetIndex != index) {
            widgetIndex = index;
            showWidgetById(widgetForIndex(index));
        }
    }

    public Controller getController() {
        return controller;
    }


    /**
     * Returns the grid view of the current screen.
     *
     * @return the grid view, null if the current screen is not a
     * ThumbnailsScreenView
     */
    public ThumbnailsGridView getThumbnailsView() {

        // Returns null when the current screen is not a ThumbnailsScreenView.
        ThumbnailsScreenView grid = getCurrentViewScreen();
        return grid != null ? grid.getListView() : null;
    }

    /**
     * isCurrentWidget compares widgetIndex against indexOfWidget's result, so this mapping and
     * indexOfWidget have to agree on every widget.
     */
    public abstract WidgetId widgetForIndex(int index);

    public abstract int indexOfWidget(MainScreenController.WidgetId widgetId);


    /**
     * Creates the screen for the given widget.
     */
    protected abstract LifecycleScreen createScreen(MainScreenController.WidgetId widget);

    protected ThumbnailsScreenView getCurrentViewScreen() {
        return currentScreen instanceof ThumbnailsScreenView ? (ThumbnailsScreenView) currentScreen : null;
    }

    public LifecycleScreen getCurrentScreen() {
        return currentScreen;
    }

    public ThumbnailsGridView getCurrentGridView() {
        return currentScreen instanceof ThumbnailsGridView ? (ThumbnailsGridView) currentScreen : null;
    }

    /**
     * The grid settings are cast to FullSourceViewController, so grids reached here must use that
     * controller type; it returns null when there is no grid or no settings.
     */
    public FileActionListener getGridViewState() {
        ThumbnailsGridView gridView = getThumbnailsView();
        if (gridView != null) {
            final FullSourceViewController gridViewSetting = (FullSourceViewController) gridView.getSettings();
            if (gridViewSetting != null) {
                return gridViewSetting.getSelectionHandler();
            }
        }
        return null;
    }

    protected abstract void destroyScreen(LifecycleScreen screen);

    public Vector<LifecycleScreen> getScreens() {
        return screens;
    }

    /**
     * Runs three independent checks in order: the family invite, the label join and the email
     * validation token. The first two can both request a screen in the same call. The email token
     * is removed in the finally block, so confirmation is attempted at most once, even if the hook
     * throws.
     */
    public void handlePendingInvites() {

        if (StringUtils.isNotBlank(FamilyHelper.getInstance().getPendingInviteToken())) {
            AppLogger.info("MainScreenController", ()-> "invite found for family, going to family widget" );
            notifier.showScreen(Controller.ScreenID.FAMILY_SCREEN);
        }
        //LABEL JOIN
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL)) {
            AppLogger.info("MainScreenController", ()-> "invite found for label, going to shared screen" );
            handleJoinLabelInvite();
        }
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN)) {
            try {
                String token = (String) Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN);
                if (StringUtils.isNotBlank(token)) {
                    AppLogger.info("MainScreenController", ()-> "Pending validate email token found, proceeding with confirm action" );
                    confirmEmailValidation(token);
                }
            } finally {
                Controller.getGlobalProperties()
                        .remove(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN);
            }
        }
    }

    /**
     * True when widgetIndex matches the default widget's index; back-press handling uses this to
     * decide between closing and going home.
     */
    public boolean isCurrentWidget() {
        return widgetIndex == indexOfWidget(getDefaultWidgetId());
    }

    /**
     * Forwards the pause to every registered screen through onStart2.
     */
    @Override
    public void onPause() {
        for (LifecycleScreen screen : getScreens()) {
            screen.onStart2();
        }

    }

    /**
     * Returns whether a screen host is attached to this controller.
     */
    public boolean isActive() {
        // screenHost is final, so the result is fixed at construction.
        return screenHost != null;
    }

    protected abstract boolean isConnected();

    /**
     * Only screens that implement ResumableScreen are refreshed; others are left untouched.
     */
    public void refreshNavigation() {
        if (currentScreen instanceof ResumableScreen) {
            ((ResumableScreen) currentScreen).onResume2();
        }
    }

    /**
     * The host is cast to Activity, so it must be one when this is called.
     */
    public void trackSideMenuActivity() {
        String sidemStatsTag = controller.getCoreServices().lookup("monitor_tag_activity_androidsidemenu");
        AnalyticsRegistry.monitor.logNamedScreen((Activity) screenHost, sidemStatsTag, null);
    }

    /**
     * The message variant is chosen by the number of labels, and the action opens the first label,
     * so the list must be non-empty when the action is tapped.
     */
    private void showNewHighlightsCrouton(final List<Label> highlightLabels) {
        String text = resourceStrings.getMessageForVariant("new_highlight_snackbar", highlightLabels.size());
        Runnable action = () -> notifier.openLabel(highlightLabels.get(0));
        String actionLabel = resourceStrings.lookup("new_highlight_snackbar_action_text");
        controller.getUiState()
                .showSnackbar(screenHost, text, actionLabel, action, () -> {
                });
    }

    /**
     * Both kinds of crouton are built from the same service list.
     */
    private void showServiceCroutons(List<ServiceInfo> services) {
        showUnavailableServicesCrouton(services);
        showConnectionErrorCroutons(services);
    }

    /**
     * Builds one combined crouton: with exactly one available service the text names it, with more
     * the text is generic, and with none no crouton is shown. Tapping it opens the connections
     * screen, and the filter returns true.
     */
    private void showUnavailableServicesCrouton(List<ServiceInfo> services) {

        List<ServiceInfo> connectedServices = new ArrayList<>();
        for (ServiceInfo serviceInfo : services) {
            if (ServiceInfoHelper.isAvailable(serviceInfo)) {
                connectedServices.add(serviceInfo);
            }
        }

        if (connectedServices.size() > 0) {
            String croutonText;

            if (connectedServices.size() == 1) {
                croutonText = resourceStrings.lookup("service_not_available_crouton_text_single");
                croutonText = StringUtils.replaceAllOccurrences(croutonText, "${SERVICE_NAME}",
                        connectedServices.get(0).getDisplayName());
            } else {
                croutonText =
                        resourceStrings.lookup("service_not_available_crouton_text_multiple");
            }

            CroutonContent content =
                    new CroutonContent(croutonText, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
            content.setFilter(ignored -> {
                notifier.showScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
                return true;
            });
            notifier.showCrouton(content, screenHost.getCroutonContainer());
        }
    }

    /**
     * With randomReload true, it drops the current screen and the screen list, may refresh the
     * email flag, and shows the home widget. In every case it then opens any pending item, loads
     * the service croutons and starts sync if connected.
     */
    public void reloadScreens(boolean randomReload) {
        if (randomReload) {
            currentScreen = null;
            screens = new Vector<>();
            if (configuration.isCredCheckRemember() && customization.isEmailCheckEnabled()) {
                AppLogger.info("MainScreenController",()->"Need to check if user set email on server");
                updateUserProfileEmail();
            }

        }

        if (randomReload) {
            showHomeScreen();
        }

        showPendingOpenItemScreen();
        loadServiceErrorCroutons();

        startSyncIfConnected();
    }

    /**
     * Unlike the combined crouton for unavailable services, each active service gets its own
     * crouton. For example, two active services give two croutons. Tapping one opens a dialog
     * whose reconnect button starts that service's authenticator.
     */
    private void showConnectionErrorCroutons(List<ServiceInfo> services) {
        for (ServiceInfo serviceInfo : services) {
            if (ServiceInfoHelper.isActive(serviceInfo)) {
                String croutonText = resourceStrings.lookup("service_connection_error_crouton_text");
                croutonText = StringUtils.replaceAllOccurrences(croutonText, "${SERVICE_NAME}", serviceInfo.getDisplayName());
                CroutonContent content =
                        new CroutonContent(croutonText, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
                content.setFilter(ignored -> {
                    Runnable action = () -> new ServiceAuthenticatorController(screenHost, serviceInfo, controller).showAuthenticator();

                    String text = resourceStrings.lookup("service_connection_error_dialog_text_message");
                    text = StringUtils.replaceAllOccurrences(text, "${SERVICE_NAME}", serviceInfo.getDisplayName());
                    text = StringUtils.replaceAllOccurrences(text, "${APP_NAME}", resourceStrings.lookup("app_name"));
                    String actionLabel = resourceStrings.lookup("service_connection_error_dialog_button_text_reconnect");
                    String cancelLabel = resourceStrings.lookup("service_connection_error_dialog_button_text_cancel");
                    notifier.showDialog(screenHost, text, action, actionLabel, null, cancelLabel, 0L);
                    return true;
                });

                notifier.showCrouton(content, screenHost.getCroutonContainer());
            }
        }
    }

    /**
     * trigger for selective upload screen
     */
    public void showSelectiveUpload(int sourceid) {
        // An unknown id gives a null source, which is passed through as is; the navigator is
        // called before the host is dismissed.
        BaseSyncSource source = sourceManager.getSyncSourceById(sourceid);
        notifier.showScreenForSource(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
        screenHost.dismiss();
    }

    /**
     * A BackPressListener returns true when it consumed the press. An unconsumed press closes
     * everything on the default widget and goes home on any other. show2 runs whenever a current
     * screen exists.
     */
    public void onBackPressed3() {
        if (currentScreen == null)
            return;

        boolean backPressed = false;

        if (currentScreen instanceof BackPressListener) {
            backPressed = !(((BackPressListener) currentScreen).onBackPressed());
        } else {
            backPressed = true;
        }

        if (backPressed) {
            if (isCurrentWidget()) {
                resetAndClose();
            } else {
                showHomeScreen();
            }
        }
        screenHost.show2();
    }

    /**
     * The second post queues behind the first, so the position reaches the gallery screen only
     * after showWidgetAtIndex has made it current; the position is then delivered as progress.
     */
    public void openGalleryAtPosition(long position) {
        new Handler(Looper.getMainLooper()).post(() -> {
            showWidgetAtIndex(WidgetId.GALLERY_WIDGET, -1);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (currentScreen instanceof ProgressCallback) {
                    ((ProgressCallback) currentScreen).onProgress(position);
                }
            });
        });

    }


    /**
     * @param widgetPlatform the candidate to show
     * @return the screen created for the widget
     */
    private LifecycleScreen showWidget(WidgetId widgetPlatform) {
        // Replaces currentScreen with whatever createScreen returns; any reuse or registration in
        // screens is left to the subclass.
        AppLogger.debug("MainScreenController", () -> "showing widget platform " + widgetPlatform);

        currentScreen = createScreen(widgetPlatform);
        resetScreenView();
        return currentScreen;
    }

    protected void closeScreen() {
        if (screenHost != null) {
            screenHost.close();
        }
    }

    /**
     * Shows the screen with the given id.
     *
     * @param id type of the screen to show
     */
    private void showScreen(Controller.ScreenID id) {
        // The target screen is shown only when the host's cancel callback runs after the dismiss,
        // and it goes through the singleton navigator.
        screenHost.dismiss();

        screenHost.setOnCancel(() -> Controller.getInstance().getUiState().showScreen(id));
    }

    /**
     * Substitutes the remaining days and the app name into the message; for example, a value of 5
     * turns ${N} into "5". With the subscription flow disabled, the positive text is null and the
     * negative button reads OK; with the flow enabled, the buttons offer plans or "not now".
     */
    private void showGracePeriodMessage(long remainingDays) {
        AppLogger.debug("MainScreenController", () -> "showing grace period message");
        String msg = resourceStrings.lookup("grace_period_message_upon_access");
        msg = StringUtils.replaceAllOccurrences(msg, "${N}", Long.toString(remainingDays));
        msg = StringUtils.replaceAllOccurrences(msg, "${APP_NAME}", resourceStrings.lookup("app_name"));

        String positiveButton;
        String negativeButton = resourceStrings.lookup("dialog_ok");
        if (SubscriptionHelper.create().isSubscriptionFlowEnabled()) {
            positiveButton = resourceStrings.lookup("grace_period_message_see_plans");
            negativeButton = resourceStrings.lookup("grace_period_message_see_plans_not_now");
        } else {
            positiveButton = null;
        }
        String title = null;
        PlatformLocator.getScheduler()
                .showTwoButtonDialog(screenHost, title, msg, positiveButton, () -> SubscriptionHelper.create().openSubscription(OptionalValue.of(screenHost)), negativeButton, () -> {
                });

    }

    /**
     * Reached through RefreshMessage code 3.
     */
    protected void onScreenReady() {
        onScreenShown();
    }

    /**
     * This function takes as input the type of the screen and shows that screen.
     *
     * @param id     type of the screen to show
     * @param params A list of parameters needed by this screen
     */
    private void showScreenWithParams(Controller.ScreenID id, final Hashtable<String, String> params) {
        // Same deferred pattern as showScreen, with the parameters passed on to the target screen.
        screenHost.dismiss();

        screenHost.setOnCancel(() -> Controller.getInstance().getUiState().showScreen(id, params));
    }

    /**
     * Duplicates are ignored, judged by the screens' equals.
     */
    protected void addScreen(LifecycleScreen screen) {
        if (!getScreens().contains(screen)) {
            getScreens().add(screen);
        }
    }

    public void showWidgetById(WidgetId widget) {
        showWidgetAtIndex(widget, -1);
    }

    /**
     * Empty hook that subclasses can override; onScreenReady calls it.
     */
    public void onScreenShown() {
    }

    /**
     * Forwards the resume to every screen through onStop2, then feeds the refresh pipeline, clears
     * and re-enables notifications, and checks for unread family items.
     */
    @Override
    public void onResume(ScreenContext toScreen) {

        for (LifecycleScreen screen : getScreens()) {
            screen.onStop2();
        }

        resumeSubject.onNext(true);
        lifecycle.clearNotifications();
        lifecycle.enableNotifications();

        // The family snackbar is shown only for emissions reporting unread items.
        disposables.add(rxBus
                .isUnreadBeforeSync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        isUnread -> {
                            if (isUnread) {
                                showFamilyInviteSnackbar();
                            }
                        },
                        DisposableUtils.LOG_ERROR));

    }

    /**
     * Reads the source status: 143, 144 and 131 are ignored, 157 calls the onStorageFull hook, and
     * 130 posts a logout trigger with cause UserDisabled. Any other value does nothing.
     */
    protected void onSourceFailed(SourceContext sourceContext) {
        AppLogger.trace("MainScreenController", () -> "sourceFailed");
        int error = sourceContext.getConfig().getSourceStatus();
        if (error == 143
                || error == 144
                || error == 131) {
            // No action needed here for these errors
        } else if (error == 157) {
            onStorageFull();
        } else if (error == 130) {
            EventBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
        }
    }

    /**
     * Hook for RefreshMessage code 0; empty here.
     */
    protected void onSourceFailureHook(SourceContext sourceContext) {
    }

    /**
     * Hook that onSourceFailed calls for status 157; empty here.
     */
    protected void onStorageFull() {
    }

    /**
     * clear the error status
     *
     * @param sourceContext the source that triggered the event
     */
    private void clearSourceError(SourceContext sourceContext) {
        // Sets the status to 128 first and then resets the source configuration.
        sourceContext.getConfig().setSourceStatus(128);
        sourceContext.getConfig().reset();
    }

    protected void onSourceError(SourceContext sourceContext) {
        clearSourceError(sourceContext);
    }

    /**
     * Calls destroy on every screen directly rather than through the destroyScreen hook. It then
     * drops the screen list and the current screen, unregisters the bus listeners and disposes all
     * subscriptions.
     */
    @Override
    public void onDestroy() {
        for (LifecycleScreen screen : getScreens()) {
            screen.destroy();
        }

        screens = new Vector<>();
        currentScreen = null;
        unregisterBusListeners();
        DisposableUtils.disposeQuietly(disposables);
    }

    /**
     * A columnCount of -1 keeps the screen's own column count. The method creates the screen,
     * pauses its grid controller, applies the column count, flushes it if it is Flushable, calls
     * onStop2 and finally moves the host progress to the widget's index. It does not update
     * widgetIndex.
     */
    public void showWidgetAtIndex(WidgetId widget, int columnCount) {

        if (screenHost == null) {
            return;
        }

        LifecycleScreen ls = showWidget(widget);
        if (ls instanceof ThumbnailsScreenView) {
            final ThumbnailsScreenView sourceScreen = (ThumbnailsScreenView) ls;
            final ThumbnailsGridView grid = sourceScreen.getGridView();
            if (grid != null) {
                ThumbnailsGridViewController tbcontrol = grid.getSettings();
                if (tbcontrol != null) {
                    tbcontrol.pause();
                }
            }
            if (columnCount != -1) {
                sourceScreen.setColumnCount(columnCount);
            }
        }
        if (ls instanceof Flushable) {
            ((Flushable) ls).flush();
        }
        ls.onStop2();

        screenHost.setProgress(indexOfWidget(widget));
    }

    /**
     * Act on received bus messages If the message is a refresh message, translate it to
     * the respective lifecycle and method
     *
     * @param msg the message to act upon
     */
    @Override
    public void onBusMessage(BusMessage msg) {
        // Maps RefreshMessage codes to hooks: 0 goes to the failure hook, 1 clears the source
        // error, 2 to onSourceFailed, 3 to onScreenReady and 4 to onFullRefresh. Other codes are
        // ignored.
        AppLogger.trace("MainScreenController", () -> "receiveMessage " + msg);
        if (msg instanceof RefreshMessage) {
            RefreshMessage rmsg = (RefreshMessage) msg;
            AppLogger.debug("MainScreenController", ()-> "Received RefreshMessage " + rmsg.getCode());
            switch (rmsg.getCode()) {
                case 0:
                    onSourceFailureHook(rmsg.getSource());
                    break;
                case 2:
                    onSourceFailed(rmsg.getSource());
                    break;
                case 1:
                    onSourceError(rmsg.getSource());
                    break;
                case 3:
                    onScreenReady();
                    break;
                case 4:
                    onFullRefresh();
                    break;
            }

        } else if (msg instanceof ErrorNotification) {
            // Requires a non-null host; showing an error crouton also resets the rate-launch
            // counter to 0 and schedules a save.
            final CroutonContent content = ((ErrorNotification) msg).buildCrouton(resourceStrings);
            notifier.showCrouton(content, screenHost.getCroutonContainer());
            //reset the rate launch count
            configuration.setRateLaunches(0);
            configuration.scheduleSave();
        } else if (msg instanceof NewHighlightsBusMessage) {
            showNewHighlightsCrouton(((NewHighlightsBusMessage) msg).getNewHighlights());
        }
    }

    /**
     * Hook for RefreshMessage code 4; empty here.
     */
    protected void onFullRefresh() {
    }
}
