/*
 * Hosts story playback started by an SDK intent. onCreate checks SDK initialization, required
 * permissions and free storage, then acquires shared libraries in a fixed order and calls
 * initServices. The flags storageLow, trackerAcquired and servicesAcquired record how far that
 * sequence got, and onDestroy uses them to choose which libraries to release. Results from
 * sub-activities and changes in layout, orientation and lifecycle are passed on as
 * NotificationCenter posts. Every path that ends the activity reports its outcome through
 * setResultOnce, so only the first result is kept.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.StoryAudioOptionsController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.StoryShareManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.action.TransferProgressNotifier;
import com.altarel.IMP.ui.view.AnchoredPopup;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.sdksupport.ErrorMessages;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DateFormats;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import app.curation.ResultCache;
import app.curation.SignatureCache;
import app.curation.TransferManager;

import bd.com.robi.mydrive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoryEditorActivity extends androidx.appcompat.app.AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, NotificationObserver, PermissionRequestManager.ActivityProvider, StoryShareManager.ResultCallback2 {
    public static final int FEATURED_TRACKS_ACTIVITY_RESULT = 201;
    public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED = "featuredtracks.activity.canceled";
    public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH = "featuredtracks.activity.did_finish";
    public static final String NOTIFICATION_MUSIC_PICKER_CANCELED = "activity.music_picker.canceled";
    public static final String NOTIFICATION_MUSIC_PICKER_DID_FINISH = "actvitiy.music_picker.did_finish";
    public static final String NOTIFICATION_STORY_EDIT_SCENES_CANCELED = "activity.story.edit.scene.canceled";
    public static final String NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH = "activity.story.edit.scene.did_finish";
    /**
     * 500 * 1024 = 512,000 bytes, compared against the usable space of the data directory in
     * onCreate.
     */
    public static final long MINIMUM_FREE_STORAGE_REQUIREMENT = 500 * 1024L;
    /**
     * Static so isInForeground can be queried without an instance. It is set in onResume and
     * cleared in onPause.
     */
    private static boolean inForeground = false;
    private View contentView;
    private Handler handler;
    private Rect visibleFrame;
    private int orientation;
    /**
     * Set by setResultOnce after the first setResult call, so later results are ignored.
     */
    private boolean resultSet;
    /**
     * storageLow, servicesAcquired and trackerAcquired record where onCreate stopped, and
     * onDestroy picks its release branch from them.
     */
    private boolean storageLow;
    private boolean servicesAcquired;
    private boolean trackerAcquired;
    /**
     * Holds the latest non-PICK intent from onNewIntent until onRestart or onResume handles it. A
     * newer intent replaces an older one that has not been handled yet.
     */
    private Intent pendingIntent;
    private Handler cleanupHandler;
    private String iconName;
    private String category;
    private PermissionRequestManager permissionsHelper;
    /**
     * A Boolean rather than a boolean, so it can stay null until the first layout pass. That makes
     * the first measurement always post a notification.
     */
    private Boolean keyboardVisible;

    /**
     * Returns true if any permission in S_PERMISSIONS is reported denied. It dereferences
     * permissionsHelper, so it needs the helper created in onCreate.
     */
    private boolean hasMissingPermissions() {

        List<String> missing = new ArrayList<String>();

        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionsHelper.isPermissionDenied(permission))
                missing.add(permission);
        }

        return !missing.isEmpty();

    }

    private void onSceneEditResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH, data, this);
        } else if(resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_CANCELED, data, this);
        }
    }

    private void flushEventTracker() {
        EventTracker.getInstance().startTracking();
    }

    /**
     * The first call wins. For example, if handleIntent sends code 3, the RESULT_CANCELED fallback
     * in onDestroy is ignored.
     */
    private void setResultOnce(int resultCode, Intent data) {
        if(!resultSet) {
            setResult(resultCode, data);
            resultSet = true;
        }
    }

    /**
     * The posted runnable runs after onCreate returns, on the looper of the thread that made the
     * Handler. That delays handling of the launch intent until creation has finished.
     */
    private void initUI() {

        RtLogger.debug("RP-Application", "onCreate - initUI");
        new Handler().post(new Runnable() {
            public void run() {
                handleRestartIntent(getIntent());
            }
        });

        RtLogger.debug("RP-Application", "onCreate - initUI done");
    }

    /**
     * Posted to run after onResume returns. Whatever the session state, iconName and category are
     * null when it finishes.
     */
    private void resetSessionInfo() {
        new Handler().post(new Runnable() {
            public void run() {
                AppSession session = AppSession.getInstance();
                if (!session.isActivityGone()) {
                    if (StoryEditorActivity.this.iconName == null) {
                        StoryEditorActivity.this.iconName = "App_Icon";
                    }
                    if (StoryEditorActivity.this.category == null) {
                        StoryEditorActivity.this.category = "Other";
                    }
                }
                StoryEditorActivity.this.iconName = null;
                StoryEditorActivity.this.category = null;
            }
        });
    }

    /**
     * Reuses the launching intent when there is one, so the caller gets back its own extras plus a
     * "resultCode" extra of 9, with RESULT_CANCELED.
     */
    private void finishWithError() {
        Intent data = getIntent();
        if ( data == null ) {
            data = new Intent();
        }
        data.putExtra("resultCode", 9);
        setResultOnce(RESULT_CANCELED, data);
        AppSession.getInstance().requestFinish();
    }

    /**
     * The code is sent both as the activity result and as the "resultCode" extra of an intent with
     * a fixed action.
     */
    private void finishWithResultCode(int resultCode) {
        Intent data = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        data.putExtra("resultCode", resultCode);

        sendResultToCallerAndFinish(resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on request code, and codes that match none of these are ignored. Each handler
        // forwards only RESULT_OK and RESULT_CANCELED.
        if (requestCode == FEATURED_TRACKS_ACTIVITY_RESULT) {
            onFeaturedTracksResult(resultCode, data);
        } else if (requestCode == StoryAudioOptionsController.MUSIC_PICKER_REQUEST_CODE) {
            onMusicPickerResult(resultCode, data);
        } else if (requestCode == 256) {
            onSceneEditResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (!GalleryViewController.onBackPressed()) { // give the gallery first dibs
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RtLogger.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");

        // Posts only when the orientation actually changes. Other configuration changes are just
        // logged.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", newConfig, AppSession.getInstance());

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        RtLogger.debug("RP-Application", "onCreate: " + this);
        RtLogger.debug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);

        // An Application already stored, for example by an earlier instance, is kept.
        if(AppSession.getInstance().getApplication() == null) {
            AppSession.getInstance().setApplication(getApplication());
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        permissionsHelper = new PermissionRequestManager(this);

        // Paired with NotificationCenter.release in onDestroy, which runs on every exit path.
        NotificationCenter.acquire();

        // Registered before any early return. onDestroy clears both in every path.
        AppSession.getInstance().setActivity(this);
        AppSession.getInstance().setPermissionsHelper(permissionsHelper);

        // Passing null to super.onCreate means the framework restores no saved fragment state. The
        // real savedInstanceState is still used further down.
        super.onCreate(null);

        if (!RealTimesSDK.isInitialized()) {
            // Finishes before any library is acquired, so onDestroy skips releasing them.
            sendResultToCallerAndFinish(Activity.RESULT_CANCELED, null );
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);

        PlaceholderCache.loadResources(this);

        // An exit here leaves all three flags false, so onDestroy releases none of the shared
        // libraries.
        if (hasMissingPermissions() ) {
            finishWithError();
            return;
        }
        Intent intent = getIntent();
        StoryShareManager.getInstance().initFromIntent(intent, this);

        // storageLow makes onDestroy skip the release branches, because nothing has been acquired
        // yet.
        if (Environment.getDataDirectory().getUsableSpace() < MINIMUM_FREE_STORAGE_REQUIREMENT) {
            Toast.makeText(this, R.string.no_free_storage_toast, Toast.LENGTH_LONG).show();

            storageLow = true;

            AppSession.getInstance().requestFinish();

            return;
        }

        visibleFrame = new Rect();

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        orientation = config.orientation;
        DateFormats.getInstance().applyLocale(config.locale);

        // Adapt tile resolution to device.
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        GenericMediaTileView.loadResources(res, displayMetrics);
        // The splash layout is set only on a fresh creation, not when the activity is recreated
        // with saved state.
        if (savedInstanceState == null) {
            setContentView(R.layout.sdk_splashscreen);
        }

        MediaActionHandler.initialize(this);
        EventTracker.acquire(this);
        InterruptionToaster.getInstance();
        // Set after EventTracker and InterruptionToaster are acquired. If MediaLibrary fails
        // below, onDestroy releases just those two.
        trackerAcquired = true;

        // On a downgrade exception, a dialog is shown and the activity finishes when it is
        // dismissed. servicesAcquired stays false.
        try {
            MediaLibrary.acquire(this);
        }
        catch (SQLitePersistentStoreDowngradeException exception) {
            AlertDialogController.showAlertFromResources(R.string.db_open_downgrade_error_title,
                    R.string.db_open_downgrade_error_message,
                    R.string.ok,
                    new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    finish();
                }
            });

            return;
        }

        NetworkMonitor.acquire(this);

        MediaScanner.acquire(this);

        DeviceManager.start(this);

        initServices(savedInstanceState);
        // Set only after initServices returns, and it tells onDestroy to release the full set of
        // libraries.
        servicesAcquired = true;

    }

    @Override
    public void onDestroy() {

        RtLogger.debug("RP-Application", "onDestroy: " + this);

        super.onDestroy();

        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
            cleanupHandler = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(permissionsHelper != null) {
            permissionsHelper.release();
            permissionsHelper = null;
        }

        // Posted before any release, while observers can still receive it.
        NotificationCenter.getInstance().postNotification("app.terminating", null, AppSession.getInstance());

        // Example: if MediaLibrary.acquire threw, trackerAcquired is true and servicesAcquired is
        // false, so only the third branch runs. After a storage failure, no release branch runs
        // and the flag is reset.
        if (storageLow) {
            storageLow = false;
        } else if (servicesAcquired) {
            // Runs first so the scan controller removes its observers before NotificationCenter is
            // released further down.
            ActivityScanController.destroyInstance();

            AssetCacheManager.release();
            TransferManager.release();
            TransferProgressNotifier.releaseInstance();
            MediaScanner.release();
            DeviceManager.release();
            NetworkMonitor.release();
            MediaLibrary.release();
            ImageManager.release();

            InterruptionToaster.release();

            EventTracker.release();
        } else if (trackerAcquired) {
            InterruptionToaster.release();

            EventTracker.release();
        }

        Theme.clearCachedLists();
        ViewUtils.hasNavigationBar = false;

        NotificationCenter.release();

        RtLogger.debug("RP-Application", "onDestroy: " + this + " (done)");

        // Clearing the session makes isActivityGone report true and makes runOnUiThread drop any
        // later tasks.
        AppSession.getInstance().setActivity((FragmentActivity)null);
        AppSession.getInstance().setPermissionsHelper((PermissionRequestManager)null);

        PlaceholderCache.recycleBitmaps();
        // If no result was ever set, the caller receives RESULT_CANCELED with no data.
        if(!resultSet) {
            setResultOnce(RESULT_CANCELED, null);
        }
        ResultCache.reset();

        StoryShareManager.resetInstance();

        DateFormats.release();

        contentView = null;

    }

    /**
     * Searches the activity's own hierarchy first, then the active dialog's content, then each
     * active popup. Popups are searched only when a dialog with content exists. Returns null if
     * the view is found in none of them.
     */
    public View findView(int nodeId) {
        View v = findViewById(nodeId);
        if (v != null) {
            return v;
        }

        ViewController dialog = ViewController.getActiveDialog();
        if (dialog != null) {
            View content = dialog.getContentView();
            if (content != null) {
                v = content.findViewById(nodeId);
                if (v != null) {
                    return v;
                }

                for (ViewGroup popup : AnchoredPopup.getActivePopups()) {
                    v = popup.findViewById(nodeId);
                    if (v != null) {
                        return v;
                    }
                }
            }
        }

        return null;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Infers the soft keyboard from how much of the root height is hidden. Example: root 2000 with
     * a visible frame 1200 tall gives a difference of 800, which is more than 2000 / 4 = 500, so
     * the keyboard counts as visible.
     */
    @Override
    public void onGlobalLayout() {
        View view = this.getWindow().getDecorView();
        if (view.getWindowVisibility() == View.VISIBLE) {
            view.getWindowVisibleDisplayFrame(visibleFrame);
            int heightDiff = view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
            boolean visible = (heightDiff > view.getRootView().getHeight() / 4);

            // A notification is posted only when the inferred state changes.
            if (this.keyboardVisible == null || (this.keyboardVisible.booleanValue() != visible)) {
                this.keyboardVisible = visible;
                NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed", this.keyboardVisible, AppSession.getInstance());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // PICK intents are handled at once. Others are deferred to onRestart or onResume.
        if("android.intent.action.PICK".equals(intent.getAction())){
            handleIntent(intent);
        } else{
            pendingIntent = intent;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        inForeground = false;

        RtLogger.debug("RP-Application", "onPause: " + this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionsHelper != null) {
            permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles any pending intent, notes the scanner, then runs the scan controller's restart step,
     * which may write a timestamp and requests an incremental scan.
     */
    @Override
    public void onRestart() {
        RtLogger.debug("RP-Application", "onRestart");

        super.onRestart();

        // The field is cleared before handling, so the onResume that follows onRestart does not
        // handle the same intent a second time.
        if (pendingIntent != null) {
            Intent pendingIntent = this.pendingIntent;
            this.pendingIntent = null;

            handleRestartIntent(pendingIntent);
        }
        MediaScanner.getInstance().noteStopRecording();

        ActivityScanController.getInstance().onActivityRestarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        inForeground = true;

        RtLogger.debug("RP-Application", "onResume");

        // Permissions are checked again on every resume, because they can change while the
        // activity is in the background.
        if ( hasMissingPermissions() ) {
            finishWithError();
            return;
        }

        if (pendingIntent != null) {
            Intent pendingIntent = this.pendingIntent;
            this.pendingIntent = null;

            handleRestartIntent(pendingIntent);
        }

        resetSessionInfo();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        RtLogger.debug("RP-Application", "onSaveInstanceState(" + bundle + ")");

        // Records whether the activity is being recreated for a configuration change, which is
        // true when getChangingConfigurations is non-zero.
        bundle.putBoolean("configchange", getChangingConfigurations() != 0);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        RtLogger.debug("RP-Application", "onStart");

        // The intent is built but never sent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        onStartHook();

        NotificationCenter.getInstance().postNotification("app.resumed", null, AppSession.getInstance());
    }

    @Override
    public void onStop() {

        RtLogger.debug("RP-Application", "onStop");

        // Suspension is announced before events are written, and super.onStop runs last.
        NotificationCenter.getInstance().postNotification("app.suspending", null, AppSession.getInstance());

        EventTracker.getInstance().writeEvents2();

        ActivityScanController.getInstance().onActivityStop();

        onStopHook();

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        RtLogger.error("RP-Application", "Low on memory level: " + level);

        // getInstance can return null here, so the cache is trimmed only when a library exists.
        MediaLibrary mc = MediaLibrary.getInstance();
        if ( mc != null )
        {
            mc.trimCache(level);
        }

        super.onTrimMemory(level);
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    /**
     * Called for StoryShareManager results and internal exits. It finishes through AppSession, so
     * finishRequested is set as well.
     */
    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent data) {

        setResultOnce(resultCode, data);

        AppSession.getInstance().requestFinish();
    }


    @Override
    public Activity getTargetActivity() {
        return this;
    }

    @Override
    public void handleNotification(String notification, Object observed, Object info) {

    }

    /**
     * Inflating with a null parent drops the root's XML layout parameters, and the View overload
     * then applies MATCH_PARENT in both directions.
     */
    @Override
    public void setContentView(int resourceId) {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View view = layoutInflater.inflate(resourceId, null);

        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onMusicPickerResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_DID_FINISH, data, this);
        } else if(resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_CANCELED, data, this);
        }
    }

    /**
     * A non-null code from StoryShareManager ends the activity with that code. Otherwise the
     * "Story" extra is turned into a group, a spinner is shown when autoplay is enabled, and
     * playback is started through runIfNotNull.
     */
    private void handleSelectedStory(Intent data) {
        Integer resultCode = StoryShareManager.getInstance().initFromIntent(data, this);
        if(resultCode != null) {
            finishWithResultCode(resultCode);
            return;
        }
        StoryProxy storyProxy = (StoryProxy)data.getSerializableExtra("Story");
        final RealTimesGroup group = RealTimesGroup.fromStoryProxy(storyProxy);
        final AppConfig appConfig = AppConfigProvider.getAppConfig();
        if (appConfig.isAutoPlayEnabled() ) {
            GalleryViewController.showPreparationSpinnerForTargetGroup(group, this);
        }
        appConfig.runIfNotNull(new Runnable() {
            @Override
            public void run() {
                appConfig.playStory( group, StoryEditorActivity.this );
            }
        });
    }

    /**
     * Setting the same view again does nothing. When the view changes, the global layout listener
     * moves from the old view to the new one, so onGlobalLayout tracks only the current content.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if (contentView != view) {
            if (contentView != null) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            super.setContentView(view, layoutParams);

            contentView = view;

            if (view != null) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * Order of work: image cache, transfers, event tracking, signature cache, asset cache, device
     * discovery, scan listeners (which also request the flash scan), transfer init, the
     * "app.started" post, and finally initUI.
     */
    private void initServices(Bundle savedInstanceState) {
        // ImageManager
        ImageManager.acquire(this);
        ImageManager.getInstance().clearCache();

        TransferManager.initialize(this);

        flushEventTracker();

        File curationCacheDir = AppConfigProvider.getAppConfig().getCurationCacheDirectory(this, true);
        if (curationCacheDir != null) {
            SignatureCache.getInstance().setRootDir(curationCacheDir);
        }
        // A stored version below 8 clears the signature cache and view flags before 8 is stamped.
        // For example, a stored 7 is purged, while a stored 8 is kept.
        if (SignatureCache.getInstance().getVersion() < 8) {
            RtLogger.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");
            SignatureCache.getInstance().clearAll();
            ViewUtils.purgeFlags();
        }
        SignatureCache.getInstance().setVersion(8);

        AssetCacheManager.init(this);

        DeviceManager.getInstance().setDiscovering(true);

        ActivityScanController.getInstance().registerListeners();

        TransferManager.getInstance().init();

        NotificationCenter.getInstance().postNotification("app.started", null, this);

        initUI();

    }

    private void handleRestartIntent(Intent intent) {
        handleIntent(intent);
    }

    private void onFeaturedTracksResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH, data, this);
        } else if (resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED, data, this);
        }
    }

    /**
     * Only URIs with scheme "realtimes" and part "//play/from_sdk" are accepted, and anything else
     * finishes with code 2. If the SDK_VERSION extra is in ErrorMessages.emptySet, the activity
     * finishes with code 3.
     */
    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null && data.getScheme().equals("realtimes") && data.getSchemeSpecificPart().equals("//play/from_sdk")) {
            String sdkVersion = intent.getStringExtra("SDK_VERSION");
            if (ErrorMessages.emptySet.contains(sdkVersion)) {
                sendResultToCallerAndFinish(3,null);
                return;
            }
            handleSelectedStory(intent);
        } else {
            sendResultToCallerAndFinish(2,null);
        }
    }

    private void onStartHook() {
    }

    private void onStopHook() {
    }

}
