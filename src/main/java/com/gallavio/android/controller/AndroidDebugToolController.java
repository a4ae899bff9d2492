/*
 * Builds and runs the entries of a developer debug screen. The constructor caches the UI
 * navigator, configuration and source registry from the Controller. initView sets up the action
 * bar and hands the list from buildOptions to the screen, and the screen calls runOption with the
 * chosen entry. Each entry is a DebugOption whose execute performs one action, such as logging a
 * storage table, toggling a log writer, enqueuing a WorkManager job, or showing an identifier in a
 * dialog and copying it to the clipboard. Most entries are inner classes that share the
 * controller's cached fields and screen.
 */
package com.gallavio.android.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.RatingPrompter;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.work.featurehint.FeatureHintWorker;
import com.gallavio.android.work.featurehint.RemoteFeatureHintCheckWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.TableFormatter;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.network.OkHttp3ConnectionAdapter;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.AndroidLogWriter;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LogMultiplexer;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.LogWriter;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.EventBus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import app.db.SourceRegistry;

import app.core.services.AppServices;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AndroidDebugToolController {

    /**
     * Log tag for options that do not define their own tag, such as the Firebase options.
     */
    private static final String TAG = "AndroidDebugToolScreenController";

    /**
     * Tag names queried by WorkerStatusOption. The requests enqueued by the options in this class
     * carry tags ending in "_AndroidDebugToolScreenController", so those requests never match
     * these names.
     */
    private static final String WORKER_REMOTE_FEATURE_HINT_CHECK = "RemoteFeatureHintCheckWorker";
    private static final String WORKER_PUZZLE_NOTIFICATION = "PuzzleNotificationWorker";


    private final AndroidDebugToolScreen screen;
    private final Controller controller;
    private final ScreenNavigator ui;
    private final Configuration configuration;
    private final SourceRegistry sourceManager;

    /**
     * The navigator, configuration and source registry are read from the Controller once, here.
     * Every inner option uses these cached references later, so the Controller must be set up
     * before this constructor runs.
     */
    public AndroidDebugToolController(AndroidDebugToolScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.ui = controller.getUiState();
        this.configuration = controller.getConfiguration();
        this.sourceManager = controller.getContentStore();
    }

    /**
     * Base of every menu entry: getTitle supplies the label and execute performs the action.
     * toString delegates to getTitle, so an option printed as a string shows its label.
     */
    public static abstract class DebugOption {
        public abstract String getTitle();

        public abstract void execute();

        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * Builds a fresh list on each call. Insertion order is display order, and the per-source
     * entries are inserted in the middle of the fixed ones.
     */
    private Vector<DebugOption> buildOptions() {
        Vector<DebugOption> options = new Vector<>();
        options.add(new LogcatOption());
        options.add(new ScreenSizeOption());
        options.add(new ResetWorkManagerOption());
        options.add(new NetworkLoggingOption());
        options.add(new SdCardFilesOption());
        options.add(new SampleWebViewOption());
        options.add(new CrashReportOption());
        options.add(new StoragesOption());
        options.add(new BusVerboseOption());
        options.add(new UnprotectedItemsScanOption());

        // Each source whose isAvailable returns true adds two entries (metadata, then excluded
        // metadata), in enumeration order. Unavailable sources add nothing. For example, three
        // sources with two available add four entries between UnprotectedItemsScanOption and
        // FoldersMetadataOption.
        Enumeration<BaseSyncSource> enumeration = sourceManager.getAllSources();
        BaseSyncSource source;
        while (enumeration.hasMoreElements()) {
            source = enumeration.nextElement();
            if (source.isAvailable()) {
                options.add(new SourceMetadataOption(source));
                options.add(new ExcludedMetadataOption(source));
            }
        }

        options.add(new FoldersMetadataOption());
        options.add(new FamilyMetadataOption());
        options.add(new FamilyMembersOption());
        options.add(new FamilyInvitesOption());
        options.add(new PackageInfoOption());
        options.add(new AnalyticsInfoOption());
        options.add(new DeviceIdOption());
        options.add(new LabelsMetadataOption());
        options.add(new LabelsMembershipOption());
        options.add(new OauthTokenRefreshOption());
        options.add(new AdvertisingIdOption());
        options.add(new CloudTokenOption());
        options.add(new ContactsSyncOption());
        options.add(new ContactSyncAnchorOption());
        options.add(new FirebaseInstanceIdOption());
        options.add(new AuthenticationTypeOption());
        options.add(new ShowInvitationOption());
        options.add(new InvitationTimingOption());
        options.add(new CrashOption());
        options.add(new FirebaseTokenOption());

        options.add(new FeatureHintOption());
        options.add(new RemoteFeatureHintOption());
        options.add(new ShowNewPuzzleOption());
        options.add(new PuzzleNotificationOption());
        options.add(new SimulateLogoutOption());

        options.add(new WorkerStatusOption(WORKER_REMOTE_FEATURE_HINT_CHECK));
        options.add(new WorkerStatusOption(WORKER_PUZZLE_NOTIFICATION));

        return options;
    }

    /**
     * Needs the activity's support action bar to exist already, because getSupportActionBar is
     * dereferenced directly, twice.
     */
    public void initView() {
        screen.getSupportActionBar().setTitle("Debug Tool");
        screen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        screen.setOptions(buildOptions());
    }

    /**
     * No exception handling here, so anything thrown by execute propagates to the caller;
     * CrashOption depends on this.
     */
    public void runOption(DebugOption option) {
        option.execute();
    }


    /**
     * Looks up WorkManager entries by tag and reports their state in a dialog. One option is built
     * for each tag constant above.
     */
    private class WorkerStatusOption extends DebugOption {

        private final String workerName;

        public WorkerStatusOption(String workerName) {
            this.workerName = workerName;
        }

        @Override
        public String getTitle() {
            return "Get " + workerName + " work status";
        }

        @Override
        public void execute() {
            List<WorkInfo> workerInfo;
            WorkInfo.State workerState;
            // getWorkInfosByTag returns a future, and the get call below blocks the calling thread
            // until WorkManager answers.
            Future<List<WorkInfo>> workers =
                    WorkManager.getInstance(screen.getApplicationContext())
                            .getWorkInfosByTag(workerName);

            try {
                workerInfo = workers.get();
                // Exactly one match is required. A RUNNING state gives the running text, and every
                // other state gives the enqueued text. Zero matches, or more than one, give the
                // not-in-work-list text.
                if (workerInfo.size() == 1) {
                    workerState = workerInfo.get(0).getState();
                    if (workerState == WorkInfo.State.RUNNING) {
                        controller.getSyncController().showOkDialog(screen, workerName + " running");
                    } else {
                        controller.getSyncController().showOkDialog(screen, workerName + " enqueued");
                    }
                } else {
                    controller.getSyncController().showOkDialog(screen, workerName + " cancelled (not in work list)");
                }
            } catch (Exception e) {
                // Any failure of the future's get, such as an interruption or an execution error,
                // is reported with the exception suffix instead of being rethrown.
                controller.getSyncController().showOkDialog(screen, workerName + " cancelled (exception)");
            }
        }
    }


    /**
     * Posts a LogoutTrigger carrying the InvalidCredentials cause on the shared bus. Bus
     * subscribers receive it as they would any such trigger.
     */
    private static class SimulateLogoutOption extends DebugOption {
        @Override
        public void execute() {
            BusRegistry.post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials));
        }

        @Override
        public String getTitle() {
            return "Simulate logout invalid credentials";
        }
    }

    private class PuzzleNotificationOption extends DebugOption {

        @Override
        public void execute() {
            // The one-shot request may start no sooner than 10 seconds after enqueueing. The
            // enqueue is not unique, so each tap adds another independent request.
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(PuzzleNotificationWorker.class)
                            .addTag("PuzzleNotificationWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10L, TimeUnit.SECONDS)
                            .build();
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(oneTimeWorkRequest);
        }

        @Override
        public String getTitle() {
            return "Run puzzle hint notification";
        }
    }

    private class ShowNewPuzzleOption extends DebugOption {
        @Override
        public void execute() {
            // Opens the puzzle screen directly through the navigator, without scheduling any
            // worker.
            ui.showScreen(Controller.ScreenID.PUZZLE_SCREEN_ID);
        }

        @Override
        public String getTitle() {
            return "Show new puzzle";
        }
    }

    private class RemoteFeatureHintOption extends DebugOption {
        @Override
        public void execute() {
            // Same pattern as the puzzle notification option: a one-shot, 10-second-delayed
            // request with its own tag, and a new request on each tap.
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(RemoteFeatureHintCheckWorker.class)
                            .addTag("RemoteFeatureHintCheckWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10L, TimeUnit.SECONDS)
                            .build();
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(oneTimeWorkRequest);
        }

        @Override
        public String getTitle() {
            return "Run remote feature hint check";
        }
    }

    private class FeatureHintOption extends DebugOption {
        @Override
        public void execute() {
            // Same one-shot, 10-second-delayed pattern, here running FeatureHintWorker under its
            // own tag.
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(FeatureHintWorker.class)
                            .addTag("FeatureHintWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10L, TimeUnit.SECONDS)
                            .build();
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(oneTimeWorkRequest);
        }

        @Override
        public String getTitle() {
            return "Run feature hint";
        }
    }

    private static class InvitationTimingOption extends DebugOption {
        @Override
        public void execute() {
            // Clears the last-shown time to 0 and moves the first-launch time back eight days. The
            // product 8*24*60*60*1000 is 691,200,000 ms, which stays within int range. It is
            // computed as an int, then widened when subtracted from the long returned by
            // currentTimeMillis.
            Controller.getInstance().getConfiguration().setLastInAppRateShown(0);
            Controller.getInstance().getConfiguration().setRateFirstLaunch(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000);
        }

        @Override
        public String getTitle() {
            return "Enable timing for invitation to rate";
        }
    }

    private static class CrashOption extends DebugOption {
        @Override
        public void execute() {
            // The unchecked exception leaves execute and passes through runOption uncaught, so it
            // reaches whatever invoked the option.
            throw new RuntimeException("Crash");
        }

        @Override
        public String getTitle() {
            return "Crash the app using crashlytics";
        }
    }

    public class FirebaseTokenOption extends DebugOption {
        @Override
        public void execute() {
            // In the completion listener, the token is read and logged on the thread that delivers
            // the callback. observeOn then moves the clipboard write and the dialog to the Android
            // main thread.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                    task -> Observable.just(task.getResult().getToken())
                            .doOnNext(token -> AppLogger.info(TAG, () -> "Firebase Instance Id Token: " + token))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(token -> {
                                // The clipboard clip is labelled FirebaseIdToken and is set before
                                // the dialog is shown.
                                ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("FirebaseIdToken", token);
                                clipboard.setPrimaryClip(clip);
                                controller.getSyncController().showOkDialog(screen, token + " (copied to clipboard)");
                            })
            );
        }

        @Override
        public String getTitle() {
            return "Firebase Instance Token (for A/B Testing)";
        }
    }

    private class ShowInvitationOption extends DebugOption {
        @Override
        public void execute() {
            // A new RatingPrompter bound to this screen is created on every tap.
            RatingPrompter ratingPrompter = new RatingPrompter(screen);
            ratingPrompter.requestReview();

        }

        @Override
        public String getTitle() {
            return "Show invitation to rate";
        }
    }

    private class AuthenticationTypeOption extends DebugOption {
        @Override
        public void execute() {
            // Creates a fresh credentials provider from the configuration only to read its type
            // name, which is shown as-is.
            String authenticationType = configuration.createCredentialsProvider().getTypeName();
            controller.getSyncController().showOkDialog(screen, authenticationType);
        }

        @Override
        public String getTitle() {
            return "Get Authentication Type";
        }
    }

    private class FirebaseInstanceIdOption extends DebugOption {
        @Override
        public void execute() {
            // Only a success listener is attached, so a failed lookup shows nothing. On success
            // the id is logged, then shown in a dialog on the main thread.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                    result -> Observable.just(result.getId())
                            .doOnNext(id -> AppLogger.info(TAG, () -> "Firebase Instance Id: " + id))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                  id ->  controller.getSyncController().showOkDialog(screen, id)
                            )
            );
        }

        @Override
        public String getTitle() {
            return "Get Firebase Instance Id";
        }
    }

    private static class ContactsSyncOption extends DebugOption {
        @Override
        public void execute() {
            // Goes through the shared services scheduler rather than any field of this controller.
            AppServices.getInstance().getScheduler().scheduleSync(true);
        }

        @Override
        public String getTitle() {
            return "Trigger contacts sync ";
        }
    }

    private static class ContactSyncAnchorOption extends DebugOption {
        @Override
        public void execute() {
            // Acts on the sync source held by the shared services singleton, not on any source
            // from the registry used by buildOptions.
            AppServices.getInstance().getSyncSource().getSyncAnchor().reset();
        }

        @Override
        public String getTitle() {
            return "Reset contact sync anchor";
        }
    }

    private class CloudTokenOption extends DebugOption {
        @Override
        public void execute() {
            // The token is read from stored configuration. A null value shows the failure dialog
            // and copies nothing.
            String cloudToken = Controller.getInstance().getConfiguration().getGcmToken();
            if (cloudToken == null) {
                PlatformLocator.getScheduler().showDialog(screen,
                        "Sad news", "Unable to get cloud token", "oh \uD83D\uDE1E");
            } else {
                // The dialog is shown before the clipboard write, and both run on the current
                // thread.
                PlatformLocator.getScheduler().showDialog(screen, "Here's your cloud token", cloudToken + " (copied to clipboard)", "Got it");

                ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("cloudMessagingToken", cloudToken);
                clipboard.setPrimaryClip(clip);
            }
        }

        @Override
        public String getTitle() {
            return "Show Cloud Messaging token for this device";
        }
    }

    private class AdvertisingIdOption extends DebugOption {
        @Override
        public void execute() {
            // getAdvertisingIdInfo blocks, so it runs on the io scheduler through subscribeOn, and
            // results come back on the main thread. Exceptions thrown inside the create lambda
            // become onError and go to DisposableUtils.LOG_ERROR.
            Observable.<String>create(
                    emitter -> {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                                .getAdvertisingIdInfo(screen.getApplicationContext());
                        String id = adInfo.getId();
                        emitter.onNext(id);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            id -> {
                                if (id == null) {
                                    PlatformLocator.getScheduler().showDialog(screen,
                                            "Sad news", "Unable to get advertising info", "oh \uD83D\uDE1E");
                                } else {
                                    PlatformLocator.getScheduler().showDialog(screen, "Here's your id", id + " (copied to clipboard)", "Got it");
                                    ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("googleAdvertisingId", id);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }, DisposableUtils.LOG_ERROR);
        }

        @Override
        public String getTitle() {
            return "Show Google Advertising Client Id";
        }
    }

    private static class OauthTokenRefreshOption extends DebugOption {
        @Override
        public void execute() {
            // Only writes the string "0" into the stored configuration; no request is made here.
            Controller.getInstance().getConfiguration().setOauth2ExpiresIn("0");
        }

        @Override
        public String getTitle() {
            return "Trigger Oauth token refresh";
        }
    }


    private class LabelsMembershipOption extends DebugOption {
        @Override
        public void execute() {
            // A new Labels instance is created per call. The table read and its formatting happen
            // inside the supplier passed to AppLogger.
            AppLogger.info(TAG, () -> TableFormatter.format(new Labels().getItemLabelsTable()));
        }

        @Override
        public String getTitle() {
            return "Log labels membership metadata";
        }
    }


    private class LabelsMetadataOption extends DebugOption {
        @Override
        public void execute() {
            // Same as the membership option, but formats getLabelsTable instead of
            // getItemLabelsTable.
            AppLogger.info(TAG, () -> TableFormatter.format(new Labels().getLabelsTable()));
        }

        @Override
        public String getTitle() {
            return "Log labels metadata";
        }
    }


    private class DeviceIdOption extends DebugOption {
        @Override
        public void execute() {
            // The same id value is both logged and shown as a long toast.
            final String deviceId = Controller.getInstance().getConfiguration().getOrCreateDeviceId();
            AppLogger.info(TAG, () -> "device id is " + deviceId);
            ui.showLongToast(deviceId);
        }

        @Override
        public String getTitle() {
            return "Get device id";
        }
    }

    private class NetworkLoggingOption extends DebugOption {
        @Override
        public void execute() {
            // Builds a new adapter through the factory and casts the result, so create must return
            // an OkHttp3ConnectionAdapter. When isReady is true, strict mode is switched off
            // immediately. Otherwise a confirmation dialog is shown, and strict mode is switched
            // on only from its Ok callback.
            OkHttp3ConnectionAdapter conn = (OkHttp3ConnectionAdapter) OkHttp3ConnectionAdapter
                    .create(screen.getApplicationContext(),
                            Controller.getInstance().getConfiguration(),
                            Controller.getInstance().getCustomization());
            if (conn.isReady()) {
                conn.setStrictMode(false);
                ui.showMessage(screen, "Network logging is now disabled");
            } else {
                Runnable positiveCallback = () -> {
                    conn.setStrictMode(true);
                    ui.showMessage(screen, "Network logging is now enabled");
                };
                // Cancel passes no callback, so dismissing the dialog leaves strict mode
                // untouched.
                Runnable negativeCallback = null;
                // The screen is cast to ScreenContext, so AndroidDebugToolScreen must implement
                // that type for this call to succeed.
                PlatformLocator.getScheduler().showDialog((ScreenContext) screen, "Network logging",
                        "You are enabling the secure network logging. From now on the app’s logs" +
                                " may contain personal info and some HTTP requests/responses done" +
                                " by the app. The secure network logging will be automatically disabled" +
                                " and reset after one week. " +
                                "You can disable it manually from this menu at any time.",
                        "Ok", positiveCallback,
                        "Cancel", negativeCallback);
            }
        }

        @Override
        public String getTitle() {
            return "Toggle network logging";
        }
    }

    private class AnalyticsInfoOption extends DebugOption {
        @Override
        public void execute() {
            try {
                AndroidDebugToolScreen debugScreen = screen;
            } catch (NullPointerException e) {
                AppLogger.info("AnalyticsInfos", () -> "Catched nullPointer: " + e.getMessage());
            }
        }

        @Override
        public String getTitle() {
            return "Retrieve analytics Information";
        }
    }


    private class PackageInfoOption extends DebugOption {
        @Override
        public void execute() {
            // Uses the application context for the package lookup. A flags value of 0 requests no
            // extra package details.
            Context context = screen.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);

                int versionCode = info.versionCode;
                String versionName = info.versionName;
                // Version name, version code and package name come from PackageInfo. The
                // application id and flavor lines are fixed text in the message, not values read
                // from the package.
                ui.showMessage(screen,
                        "App version: " + versionName +
                                "\nVersion Code: " + versionCode +
                                "\nPackage name: " + packageName +
                                "\nApplication id: com.example.cloudbox" +
                                "\nFlavor: prodCarrier");

            } catch (PackageManager.NameNotFoundException e) {
                // Raised only if the app's own package name is not found. The stack trace is
                // printed and no message is shown.
                e.printStackTrace();
            }
        }

        @Override
        public String getTitle() {
            return "Retrieve Package Information";
        }
    }

    /**
     * Holds the source captured when buildOptions ran. The title passes "type" and the source's
     * name to getFallbackMessage.
     */
    public static class ExcludedMetadataOption extends DebugOption {
        private final BaseSyncSource source;

        public ExcludedMetadataOption(final BaseSyncSource source) {
            this.source = source;
        }

        @Override
        public String getTitle() {
            return "Log excluded metadata for " + Controller.getInstance().getCoreServices().getFallbackMessage("type", source.getName());
        }

        @Override
        public void execute() {
            final String tag = "LogExcludedMetadataOption";
            AppLogger.info(tag, () -> "Current excluded metadata for source " + source.getPath() + ":");
            // Reads getDataTable, unlike SourceMetadataOption, which reads getTable.
            Table table = source.getDataTable();
            AppLogger.info(tag, () -> TableFormatter.format(table));
        }
    }

    /**
     * Static because it needs only the source passed in, not the controller's fields.
     */
    private static class SourceMetadataOption extends DebugOption {
        private final BaseSyncSource source;

        public SourceMetadataOption(BaseSyncSource source) {
            this.source = source;
        }

        @Override
        public String getTitle() {
            return "Log metadata for source " + Controller.getInstance().getCoreServices().getFallbackMessage("type", source.getName());
        }

        @Override
        public void execute() {
            final String tag = "LogSourceMetadataOption";
            AppLogger.info(tag, () -> "Current metadata for source " + source.getPath() + ":");
            // A null table produces an explicit "No metadata" line instead of a formatted table.
            Table table = source.getTable();
            if (table == null) {
                AppLogger.info(tag, () -> "No metadata for this source");
            } else {
                AppLogger.info(tag, () -> TableFormatter.format(table));
            }
        }
    }


    private class UnprotectedItemsScanOption extends DebugOption {
        @Override
        public void execute() {
            try {
                // scanSources returns an Rx stream subscribed on the io scheduler. Success is
                // ignored through EMPTY_ACTION, and asynchronous errors go to LOG_ERROR. The
                // surrounding catch sees only exceptions thrown while building the notifier or the
                // stream.
                UnprotectedItemsNotifier dialogHelper = new UnprotectedItemsNotifier(controller);
                dialogHelper.scanSources()
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                DisposableUtils.EMPTY_ACTION,
                                DisposableUtils.LOG_ERROR
                        );
            } catch (Exception e) {
                AppLogger.error("CheckUnprotectedItems", () -> "Exception", e);
            }
        }

        @Override
        public String getTitle() {
            return "Trigger media scan for unprotected items logs";
        }
    }

    private class FoldersMetadataOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log metadata for folders";
        }

        @Override
        public void execute() {
            final String tag = "LogFoldersMetadataOption";
            AppLogger.info(tag, () -> "Current metadata for folders:");
            // The folder table comes from the registry's source manager and is null-checked like
            // the source metadata.
            Table table = sourceManager.getSourceManager().getTable();

            if (table == null) {
                AppLogger.info(tag, () -> "No metadata for this folder");
            } else {
                AppLogger.info(tag, () -> TableFormatter.format(table));
            }
        }
    }

    private class FamilyMetadataOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log family metadata ";
        }

        @Override
        public void execute() {
            final String tag = "LogFamilyMetadataOption";
            AppLogger.info(tag, () -> "Current family metadata ");
            // Logs a header of column names, then one line per record of the family plugin's
            // table.
            Table table = sourceManager.getFamily().getTable();
            if (table == null) {
                AppLogger.info(tag, () -> "No metadata for family");
            } else {
                try {
                    // The table is opened before the column names are read or a query is made. Any
                    // Throwable in this block is caught below, and its message is appended to the
                    // log line.
                    table.open();
                    StringBuilder sb = new StringBuilder();
                    // Joins getColumnName(i) for each i below getCount with ", " and no trailing
                    // separator. For example, a count of 3 with names id, name and role gives "id,
                    // name, role".
                    for (int i = 0; i < table.getCount(); i++) {
                        sb.append(table.getColumnName(i));
                        if (i < table.getCount() - 1) {
                            sb.append(", ");
                        }
                    }
                    AppLogger.info(tag, () -> sb.toString());
                    // Each record is logged on its own line through its toString, and the cursor
                    // is closed after the loop.
                    RecordCursor members = table.query();
                    while (members.hasMoreElements()) {
                        AppLogger.info(tag, members.nextElement()::toString);
                    }
                    members.close();
                } catch (Throwable t) {
                    AppLogger.info(tag, () -> "Cannot open and query metadata" + t.getMessage());
                }
            }
        }
    }

    private class FamilyMembersOption extends DebugOption {
        private final FamilyPlugin plugin;

        /**
         * The plugin is fetched when buildOptions runs, so this option keeps that instance for as
         * long as the option list exists.
         */
        public FamilyMembersOption() {
            this.plugin = sourceManager.getFamily();
        }

        @Override
        public String getTitle() {
            return "Log family members";
        }

        @Override
        public void execute() {
            final String tag = "LogFamilyMembersOption";
            AppLogger.info(tag, () -> "Family members:");
            // Reads the family table through the plugin's view factory.
            Table table = this.plugin.getViewFactory().getTable();
            AppLogger.info(tag, () -> TableFormatter.format(table));
        }
    }


    private class FamilyInvitesOption extends DebugOption {
        private final FamilyPlugin plugin;

        public FamilyInvitesOption() {
            this.plugin = sourceManager.getFamily();
        }

        @Override
        public String getTitle() {
            return "Log family invites";
        }

        @Override
        public void execute() {
            final String tag = "LogFamilyInvitesOption";
            AppLogger.info(tag, () -> "Family invites:");
            // Reads the invites table through the plugin's item selection, not its view factory.
            Table table = this.plugin.getItemSelection().getTable();
            AppLogger.info(tag, () -> TableFormatter.format(table));
        }
    }

    private static class SdCardFilesOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log sd card files";
        }

        @Override
        public void execute() {
            final String tag = "LogExtSdCardFiles";
            try {
                // Fixed path. If the directory is missing or unreadable, listFiles returns null
                // and the loop throws. The catch below logs that as "Exception".
                File root = new File("/storage/extSdCard");
                AppLogger.info(tag, () -> "External sd card files:");
                for (File file : root.listFiles()) {
                    // Logs one line per entry, for example "name=DCIM, w=true, r=true".
                    AppLogger.info(tag, () -> "name=" + file.getName() + ", w=" + file.canWrite() + ", r=" + file.canRead());
                }
            } catch (Exception e) {
                AppLogger.error(tag, () -> "Exception", e);
            }
        }
    }

    private class SampleWebViewOption extends DebugOption {
        @Override
        public void execute() {

            // The map is passed to the navigator together with the web view screen id. It holds an
            // SSL-ignore flag, a URL, a title and a callback name under string keys.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("PARAM_IGNORE_SSL", true);
            parameters.put("PARAM_URL", "http://google.com");
            parameters.put("PARAM_TITLE", "My custom title");
            parameters.put("PARAM_CALLBACK", "navclose");
            ui.showScreen(
                    Controller.ScreenID.WEB_VIEW_SCREEN_ID,
                    parameters
            );
        }

        @Override
        public String getTitle() {
            return "Load sample web view";
        }
    }

    private class CrashReportOption extends DebugOption {

        @Override
        public void execute() {
            // getCurrentStatus is logged as the crash stacktrace, and a null value prints "none".
            // The getter is called twice.
            AppLogger.info("LogLastCrashReportOption", () -> "Last crash stacktrace: " +
                    ((configuration.getCurrentStatus() != null) ? configuration.getCurrentStatus() : "none"));
        }

        @Override
        public String getTitle() {
            return "Log last crash stacktrace";
        }
    }

    class StoragesOption extends DebugOption {
        @Override
        public void execute() {
            // The storage paths come from the platform helper. A null vector logs only the header
            // line.
            Vector<String> storages = controller.getPlatformHelper().getFilePaths();
            AppLogger.info("LogStoragesOption", () -> "Available storages:");
            if (storages != null) {
                for (String s : storages) {
                    AppLogger.info("LogStoragesOption", () -> s);
                }
            }
        }

        @Override
        public String getTitle() {
            return "Log storages path";
        }
    }

    private class BusVerboseOption extends DebugOption {
        @Override
        public void execute() {
            // Flips the shared bus's verbose flag, then reads it back to pick the message, so the
            // message matches the state after setVerbose.
            EventBus eb = EventBus.getInstance();
            eb.setVerbose(!eb.isVerbose());
            if (eb.isVerbose()) {
                ui.showMessage(screen, "Vorbose mode is now enabled");
            } else {
                ui.showMessage(screen, "Vorbose mode is now disabled");
            }
        }

        @Override
        public String getTitle() {
            return "Toggle bus verbose mode";
        }
    }

    private class LogcatOption extends DebugOption {

        /**
         * Exact type check used by both branches of execute to find or recognise the logcat
         * writer.
         */
        private boolean isAndroidLogWriter(LogWriter logWriter) {
            return logWriter instanceof AndroidLogWriter;
        }

        private LogWriter createAndroidLogWriter() {
            // Each call creates a new writer with the "CloudSync" tag.
            return new AndroidLogWriter("CloudSync");
        }

        @Override
        public void execute() {
            // Toggles logcat output by changing the logger's writer setup. The behaviour depends
            // on whether the current writer is a multiplexer, a single AndroidLogWriter, or some
            // other single writer.
            final LogWriter logWriter = AppLogger.getWriter();
            AndroidLogWriter androidLogWriter = null;
            String titlePrefix = null;
            // Multiplexer case: the first AndroidLogWriter target found is removed and "Logcat
            // disabled" is shown. If there is none, a new one is added and "Logcat enabled" is
            // shown.
            if (logWriter instanceof LogMultiplexer) {
                LogMultiplexer compositeLogWriter = (LogMultiplexer) logWriter;
                for (LogWriter writer : compositeLogWriter.getTargets()) {
                    if (isAndroidLogWriter(writer)) {
                        androidLogWriter = (AndroidLogWriter) writer;
                        break;
                    }
                }
                if (androidLogWriter == null) {
                    compositeLogWriter.addTarget(createAndroidLogWriter());
                    titlePrefix = "Logcat enabled";
                } else {
                    compositeLogWriter.removeTarget(androidLogWriter);
                    titlePrefix = "Logcat disabled";
                }
            } else {
                // Other single-writer case: the writer is wrapped in a new multiplexer after a new
                // AndroidLogWriter, and the logger is re-initialised at its current level.
                // titlePrefix stays null, so no message is shown. The next tap then takes the
                // multiplexer branch and removes the writer.
                if (!isAndroidLogWriter(logWriter)) {
                    LogMultiplexer compositeLogWriter = new LogMultiplexer();
                    compositeLogWriter.addTarget(createAndroidLogWriter());
                    compositeLogWriter.addTarget(logWriter);
                    AppLogger.init(compositeLogWriter, AppLogger.getLevel());
                } else {
                    // A lone AndroidLogWriter is left in place and only a message is shown, so
                    // this path cannot turn logcat off.
                    titlePrefix = "Logcat is enabled by default";
                }
            }
            if (titlePrefix != null) {
                ui.showMessage(screen, titlePrefix);
            }
        }

        @Override
        public String getTitle() {
            return "Toggle logcat";
        }
    }

    private class ScreenSizeOption extends DebugOption {
        @Override
        public void execute() {
            // The height and width in dp are joined with no separator between them, for example
            // "h:640w:360".
            ui.showLongToast("h:" +
                    screen.getApplicationContext().getResources().getConfiguration().screenHeightDp + "w:" +
                    screen.getApplicationContext().getResources().getConfiguration().screenWidthDp);
        }

        @Override
        public String getTitle() {
            return "Show screen size";
        }
    }

    private class ResetWorkManagerOption extends DebugOption {
        @Override
        public void execute() {
            // Cancels every WorkManager request of the app, including those enqueued by the worker
            // options above. The activity itself is passed as the context.
            WorkManager.getInstance(screen)
                    .cancelAllWork();
        }

        @Override
        public String getTitle() {
            return "ResetWorkManager";
        }
    }


}
