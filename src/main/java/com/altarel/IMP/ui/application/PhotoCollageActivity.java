package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollageEditorViewController;
import com.altarel.IMP.activity.photocollageeditor.StickerRegistry;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.StoryShareManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.TransferProgressNotifier;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;
import com.altarel.realtimes.sdksupport.ErrorMessages;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.util.DateFormats;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import app.curation.SignatureCache;
import app.curation.TransferManager;
import bd.com.robi.mydrive.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoCollageActivity extends AppCompatActivity
        implements ViewTreeObserver.OnGlobalLayoutListener, NotificationObserver, PermissionRequestManager.ActivityProvider, StoryShareManager.ResultCallback2 {

    private PhotoCollageEditorViewController photoCollageEditor;
    /**
     * Set when onCreate bails out for low storage; onDestroy then skips all singleton releases,
     * because none were acquired on that path.
     */
    private boolean storageLow;
    /**
     * True only after initServices returns in onCreate; onDestroy uses it to choose the full
     * release of every acquired singleton.
     */
    private boolean servicesAcquired;
    /**
     * Set once EventTracker and InterruptionToaster exist; if onCreate stops later (for example on
     * a database downgrade), onDestroy releases just these two.
     */
    private boolean trackerAcquired;
    private RelativeLayout progressOverlay;
    private String pendingIconName;
    private String pendingCategory;
    /**
     * Holds a non-PICK intent from onNewIntent until onRestart or onResume consumes it.
     */
    private Intent pendingIntent;
    /**
     * Reused buffer for the visible display frame in onGlobalLayout; allocated in onCreate before
     * setContentView registers that listener.
     */
    private Rect visibleFrame;
    /**
     * Null until the first measurement, so the first visible layout always posts a keyboard
     * notification.
     */
    private Boolean keyboardVisible;
    /**
     * Last known configuration orientation, seeded in onCreate and compared in
     * onConfigurationChanged.
     */
    private int orientation;
    /**
     * Guards setResult so that only the first result reaches the caller.
     */
    private boolean resultSent;
    /**
     * The view currently carrying this activity's global layout listener; swapped in
     * setContentView(View, LayoutParams).
     */
    private View contentView;
    private PermissionRequestManager permissionHelper;
    private Handler uiHandler;
    private Handler secondaryHandler;
    /**
     * Orientation requested before onCreate forces portrait; onDestroy puts it back.
     */
    private int originalOrientation;

    /**
     * Collects every denied entry of MinimumPermissionsValidationActivity.S_PERMISSIONS and
     * returns true if there is at least one; onCreate and onResume both call this before doing
     * other work.
     */
    private boolean hasMissingPermissions() {
        ArrayList<String> missingPermissions = new ArrayList<String>();

        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionHelper.isPermissionDenied(permission)) {
                missingPermissions.add(permission);
            }
        }

        return !missingPermissions.isEmpty();
    }

    private void trackLaunch() {
        EventTracker.getInstance().startTracking();
    }

    private void initUi() {
        RtLogger.debug("RP-Application", "onCreate - initUI");
        // A Handler created without a looper binds to the calling (main) thread, so the intent is
        // processed only after onCreate has returned and the splash layout is in place.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                processIntent(getIntent());
            }
        });
        RtLogger.debug("RP-Application", "onCreate - initUI done");

    }

    /**
     * Returns the RTCollageTmp folder under the cache dir, creating it if needed; if creation
     * fails it falls back to the cache dir itself, so callers always get a directory.
     */
    private File getCollageTmpDir() {

        File tmpDir = new File(getCacheDir(), "RTCollageTmp");

        if (!tmpDir.exists() && !tmpDir.mkdir()) {
            RtLogger.error("RP-Application", "Cannot create tmp dir for editing collage photo");
            return getCacheDir();
        }

        tmpDir.deleteOnExit();

        return tmpDir;
    }

    private void clearPendingLabels() {

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (!AppSession.getInstance().isActivityGone()) {
                    if (pendingIconName == null) {
                        pendingIconName = "App_Icon";
                    }
                    if (pendingCategory == null) {
                        pendingCategory = "Other";
                    }
                }

                pendingIconName = null;
                pendingCategory = null;
            }
        });
    }

    /**
     * Reuses the launching intent when present, tags it with resultCode 9 and cancels;
     * setResultOnce ignores this if a result was already set.
     */
    private void finishForMissingPermissions() {
        Intent result = getIntent();
        if(result == null) {
            result = new Intent();
        }
        result.putExtra("resultCode", 9);

        setResultOnce(Activity.RESULT_CANCELED, result);
        AppSession.getInstance().requestFinish();
    }

    /**
     * The error code becomes both the activity result code and the resultCode extra; for example
     * sendErrorResult(0) yields result code 0, which equals RESULT_CANCELED, while
     * sendErrorResult(7) yields 7.
     */
    private void sendErrorResult(int errorCode) {
        Intent result = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        result.putExtra("resultCode", errorCode);

        sendResultToCallerAndFinish(errorCode, result);
    }

    /**
     * Launches the external photo editor on one collage cell with save-and-close enabled and
     * sharing, custom actions and save toasts off; the edited file lands in the collage temp dir
     * and comes back through onActivityResult with request code 555.
     */
    public void editCellPhoto(String imageUri) {

        // Name has second resolution, e.g. collagePhoto_ followed by yyyyMMdd_HHmmss and .jpg.
        String fileName = "collagePhoto_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File tmpDir = getCollageTmpDir();

        final PhotoEditorOptions options = new PhotoEditorOptions();
        options.setCloseAfterSave(true);
        options.setCustomActionEnabled(false);
        options.setSharingEnabled(false);
        options.setShowToastAfterSave(false);
        options.setFileName(fileName);

        final Intent intent = PhotoEditorLauncher.createEditorIntent(this, imageUri, tmpDir, options, "Collage Editor");
        startActivityForResult(intent, 555);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 256 carries scene edit results that are rebroadcast; 555 is the photo
        // editor started by editCellPhoto.
        if (requestCode == 256) {
            onEditSceneResult(resultCode, data);
        } else  if (requestCode == 555) {

            // Re-registers this activity with AppSession, which the editor launch may have
            // replaced.
            AppSession.getInstance().setActivity(this);

            if (resultCode == Activity.RESULT_OK) {
                // Editor success is signalled by resultCode -1 plus a non-empty PhotoEditResult;
                // the old URI read from the PhotoEditorBundle tells the collage editor which cell
                // to replace.
                int editorResultCode = data.getIntExtra("resultCode", -1);
                String imageUri = data.getStringExtra("PhotoEditResult");
                if (editorResultCode == -1 && ViewUtils.isNotEmpty(imageUri)) {
                    Bundle map = data.getBundleExtra("PhotoEditorBundle");
                    String oldImageUri = map.getString("params_image_uri");
                    photoCollageEditor.replacePhotoByUri(imageUri, oldImageUri);
                } else if (editorResultCode >= 1) { // a non-fatal error
                    Toast.makeText(this, R.string.rt_collage_error_editing_photo, Toast.LENGTH_LONG).show();
                    RtLogger.error("RP-Collage", "Error editing photo. Result code=" + editorResultCode);
                } else {
                    RtLogger.verbose("RP-Collage", "Editing photo collage item canceled");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through StoryShareManager instead of the default handling, so the caller
        // receives a cancel result before the activity finishes.
        StoryShareManager.getInstance().cancelAndFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RtLogger.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");

        // handle orientation configuration change
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", newConfig, AppSession.getInstance());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RtLogger.debug("RP-Application", "onCreate: " + this);
        RtLogger.debug("RP-Application", "Model: " + Build.MODEL +
                ", Manufacturer: " + Build.MANUFACTURER +
                ", Display: " + Build.DISPLAY +
                ", Version: " + Build.VERSION.RELEASE);

        // Registers the application with AppSession only if none is set, so an earlier
        // registration is kept.
        if (AppSession.getInstance().getApplication() == null) {
            AppSession.getInstance().setApplication(getApplication());
        }

        // Captured before setRequestedOrientation forces portrait later in onCreate.
        originalOrientation = getRequestedOrientation();

        permissionHelper = new PermissionRequestManager(this);

        NotificationCenter.acquire();
        AppSession.getInstance().setActivity(this);
        AppSession.getInstance().setPermissionsHelper(permissionHelper);

        // saved state is not restored
        super.onCreate(null);
        PlaceholderCache.loadResources(this);

        // Permission check runs before any singleton is acquired, so this exit path leaves no
        // flags set and onDestroy releases only the common state.
        if (hasMissingPermissions()) {
            finishForMissingPermissions();
            return;
        }

        Intent intent = getIntent();

        StoryShareManager.getInstance().handleIntent(intent, this);

        // 500l * 1024 = 512000 bytes; with, say, 400000 bytes usable the toast shows and the
        // activity finishes without acquiring services.
        if (Environment.getDataDirectory().getUsableSpace() < 500l * 1024) {
            Toast.makeText(this, R.string.no_free_storage_toast, Toast.LENGTH_LONG).show();
            storageLow = true;
            AppSession.getInstance().requestFinish();
            return;
        }

        // Without an initialized SDK the caller gets result code 0 and nothing else is set up.
        if (RealTimesSDK.isInitialized()) {
            RealTimesSDK.isValid(savedInstanceState);
        } else {
            sendErrorResult(0);
            return;
        }

        // inflate layout

        visibleFrame = new Rect();

        final Resources resources = getResources();

        Configuration configuration = resources.getConfiguration();

        orientation = configuration.orientation;
        // Date formatting follows the current configuration locale; DateFormats.release in
        // onDestroy undoes it.
        DateFormats.getInstance().applyLocale(configuration.locale);

        GenericMediaTileView.loadResources(resources, resources.getDisplayMetrics());
        // Routed through the overridden setContentView chain, which also attaches the keyboard
        // layout listener.
        setContentView(R.layout.sdk_collage_splash);
        progressOverlay = (RelativeLayout) findViewById(R.id.progress_bar_overlay);

        // initialize singletons

        MediaActionHandler.initialize(this);
        EventTracker.acquire(this);
        InterruptionToaster.getInstance();
        // Set right after EventTracker and InterruptionToaster are acquired, so a later failure
        // still releases both in onDestroy.
        trackerAcquired = true;

        try {
            MediaLibrary.acquire(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            // On a database downgrade error the user sees an alert and the activity finishes when
            // it is dismissed; servicesAcquired stays false.
            AlertDialogController.showAlertFromResources(R.string.db_open_downgrade_error_title, R.string.db_open_downgrade_error_message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int returnCode) {
                    finish();
                }
            });
            return;
        }

        NetworkMonitor.acquire(this);

        MediaScanner.acquire(this);

        DeviceManager.start(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initServices ends by posting intent processing, so servicesAcquired is true by the time
        // routeIntent runs.
        initServices(savedInstanceState);
        servicesAcquired = true;
    }

    @Override
    public void onDestroy() {
        RtLogger.debug("RP-Application", "onDestroy: " + this);

        super.onDestroy();

        // Undoes the portrait lock from onCreate.
        setRequestedOrientation(originalOrientation);

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (secondaryHandler != null) {
            secondaryHandler.removeCallbacksAndMessages(null);
            secondaryHandler = null;
        }

        if (permissionHelper != null) {
            permissionHelper.release();
            permissionHelper = null;
        }

        // Observers get the terminating notification before NotificationCenter.release below drops
        // the center acquired in onCreate.
        NotificationCenter.getInstance().postNotification("app.terminating", null, AppSession.getInstance());

        // Only one branch runs: storageLow means nothing was acquired; servicesAcquired releases
        // the full set; trackerAcquired alone covers a stop after the tracker was acquired but
        // before services were initialized.
        if (storageLow) {
            storageLow = false;
        } else if (servicesAcquired) {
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
        StickerRegistry.clearCache();

        // reset flag because it is static
        ViewUtils.hasNavigationBar  = false;

        NotificationCenter.release();

        RtLogger.debug("RP-Application", "onDestroy: " + this + " (done)");

        AppSession.getInstance().setActivity((FragmentActivity) null);
        AppSession.getInstance().setPermissionsHelper(null);

        PlaceholderCache.recycleBitmaps();

        // set default result if none ever set
        if (resultSent == false) {
            setResultOnce(Activity.RESULT_CANCELED, null);
        }

        StoryShareManager.resetInstance();

        DateFormats.release();

        contentView = null;
    }

    // ------------------------------------------------------------------------
    // | ViewTreeObserver.OnGlobalLayoutListener

    @Override
    public void onGlobalLayout() {
        // update keyboard visibility
        final Window window = getWindow();
        View decorView = window.getDecorView();

        if (decorView.getWindowVisibility() == View.VISIBLE) {
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            // Example: root height 2000 and a visible frame 1200 tall leave 800 hidden, which
            // exceeds 2000 / 4 = 500, so the keyboard counts as visible; 1900 visible leaves 100
            // and counts as hidden.
            int screenHeight = decorView.getRootView().getHeight();
            boolean visible = (screenHeight - (visibleFrame.bottom - visibleFrame.top)) > screenHeight / 4;
            // Posts only on a change of state, or on the first measurement while keyboardVisible
            // is still null.
            if (keyboardVisible == null || keyboardVisible != visible) {
                keyboardVisible = visible;
                NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed", keyboardVisible, AppSession.getInstance());
            }
        }
    }

    // ------------------------------------------------------------------------
    // | Intents

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // PICK intents are routed at once; anything else is deferred to onRestart or onResume.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            routeIntent(intent);
        } else {
            // let's delay processing the intent until the activity is resumed
            pendingIntent = intent;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        RtLogger.debug("RP-Application", "onPause: " + this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestart() {
        RtLogger.debug("RP-Application", "onRestart");
        super.onRestart();

        // The field is cleared before processing so that onResume, which follows, does not handle
        // the same intent again.
        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;

            processIntent(intent);
        }

        // Runs on every restart, whether or not a pending intent existed.
        MediaScanner.getInstance().noteStopRecording();

        ActivityScanController.getInstance().onActivityRestarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        RtLogger.debug("RP-Application", "onResume");

        // check for permissions missing.
        if (hasMissingPermissions()) {
            finishForMissingPermissions();
            return;
        }

        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;

            processIntent(intent);
        }

        clearPendingLabels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        RtLogger.debug("RP-Application", "onSaveInstanceState(" + outState + ")");
        // Records whether the save happens because of a configuration change; onCreate passes null
        // to super, so this bundle is not restored by the activity.
        outState.putBoolean("configchange", getChangingConfigurations() != 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        RtLogger.debug("RP-Application", "onStart");

        NotificationCenter.getInstance().postNotification("app.resumed", null, AppSession.getInstance());
    }

    @Override
    public void onStop() {
        RtLogger.debug("RP-Application", "onStop");
        // Observers are told of suspension before queued events are written and the scan
        // controller is notified, and super.onStop runs last.
        NotificationCenter.getInstance().postNotification("app.suspending", null, AppSession.getInstance());

        EventTracker.getInstance().writeEvents2();

        ActivityScanController.getInstance().onActivityStop();

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        RtLogger.error("RP-Application", "Low on memory level: " + level);

        MediaLibrary ml = MediaLibrary.getInstance();

        // MediaLibrary can be absent, for example when acquire failed during onCreate, so trimming
        // is skipped then.
        if (ml != null) {
            ml.trimCache(level);
        }

        super.onTrimMemory(level);
    }

    // ------------------------------------------------------------------------
    // | Public

    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent resultIntent) {
        setResultOnce(resultCode, resultIntent);
        AppSession.getInstance().requestFinish();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent and hands the view to the View overload, which applies
        // MATCH_PARENT layout params.
        final LayoutInflater inflater = getLayoutInflater();
        setContentView(inflater.inflate(layoutResID, null));
    }

    private void presentStoryItems(Intent intent) {

        // A non-null value is an error code passed straight back to the caller.
        final Integer failureCause = StoryShareManager.getInstance().handleIntent(intent, this);

        if (failureCause != null) {
            sendErrorResult(failureCause);
            return;
        }

        // The collage arrives as a serialized PhotoCollageProxy in the Story extra; proxies that
        // MediaItem.fromProxy cannot convert (it returns null) are dropped.
        PhotoCollageProxy collage = (PhotoCollageProxy) intent.getSerializableExtra("Story");
        List<MediaItemProxy> mediaItemsProxies = collage.getItems();

        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for (MediaItemProxy proxy : mediaItemsProxies) {
            MediaItem mediaItem = MediaItem.fromProxy(proxy);
            if (mediaItem != null) {
                mediaItems.add(mediaItem);
            }
        }

        // With, say, three proxies that all fail to convert, the caller receives error code 7 and
        // no editor opens.
        if (mediaItems.size() == 0) { // no story items available
            sendErrorResult(7);
            return;
        }

        final Selection selection = new Selection(mediaItems);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                progressOverlay.setVisibility(View.GONE);

                photoCollageEditor = MediaActionHandler.getInstance().showCollageEditor(selection, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int returnCode) {

                        // Editor return code 1 maps to RESULT_OK; any other code becomes
                        // RESULT_CANCELED, and in both cases StoryShareManager builds the result
                        // intent.
                        int result = (returnCode == 1) ? RESULT_OK : RESULT_CANCELED;

                        Intent intent = StoryShareManager.getInstance().buildPhotosResultIntent(result);
                        sendResultToCallerAndFinish(result, intent);
                    }
                });
            }
        };

        // The editor opens and the progress overlay hides only once app configuration is ready.
        AppConfigProvider.getInstance().runWhenReady(runnable);
    }

    @Override
    public void setContentView(View contentView) {
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void processIntent(Intent intent) {
        routeIntent(intent);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Setting the same view again is a no-op; otherwise the layout listener moves from the old
        // content view to the new one, so keyboard tracking follows whichever view is showing.
        if (contentView != view) {
            if (contentView != null) {
                ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }

            super.setContentView(view, params);

            contentView = view;

            if (contentView != null) {
                ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(this);
            }
        }
    }

    // ------------------------------------------------------------------------
    // | Private

    private void setResultOnce(int resultCode, Intent resultData) {
        // First call wins: later calls with different codes are ignored.
        if (resultSent == false) {
            setResult(resultCode, resultData);
            resultSent = true;
        }
    }

    private void initServices(Bundle savedInstanceState) {
        
        ImageManager.acquire(this);
        // The image cache is cleared on every creation, right after acquire.
        ImageManager.getInstance().clearCache();
        
        TransferManager.initialize(this);

        trackLaunch();

        File signatureCacheDir = AppConfigProvider.getInstance().getSignatureCacheDir(this, true);

        // The root dir is set before the version is read, so the version check below applies to
        // the configured cache location.
        if (signatureCacheDir != null) {
            SignatureCache.getInstance().setRootDir(signatureCacheDir);
        }

        // delete media cache when media transform algorithm changes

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

        // Announces startup before initUi posts the intent, so observers are registered before any
        // routing happens.
        NotificationCenter.getInstance().postNotification("app.started", null, this);


        initUi();
    }

    /**
     * RESULT_OK and RESULT_CANCELED are rebroadcast with the returned intent; any other result
     * code is dropped.
     */
    private void onEditSceneResult(int resultCode, Intent returnedIntent) {
        if (resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification("activity.story.edit.scene.did_finish", returnedIntent, this);
        } else if (resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification("activity.story.edit.scene.canceled", returnedIntent, this);
        }
    }

    private void routeIntent(Intent intent) {
        Uri data = intent.getData();

        if (data != null) {

            if (data.getScheme().equals("realtimes")) {

                if (data.getSchemeSpecificPart().equals("//play/from_sdk")) {

                    String sdkVersion = intent.getStringExtra("SDK_VERSION");
                    // When the SDK_VERSION extra is a member of ErrorMessages.emptySet, the caller
                    // gets result code 3 and no collage is shown.
                    if (ErrorMessages.emptySet.contains(sdkVersion)) {
                        sendResultToCallerAndFinish(3, null);
                        return;
                    }

                    presentStoryItems(intent);
                    return;

                }
            }
        }

        sendResultToCallerAndFinish(2, null);
    }

    // ------------------------------------------------------------------------
    // | NotificationCenter.Observer

    @Override
    public void handleNotification(String name, Object target, Object param) {
    }

    // ------------------------------------------------------------------------
    // | Delegate

    @Override
    public Activity getTargetActivity() {
        // Supplies this activity to PermissionRequestManager, which was constructed with it in
        // onCreate.
        return this;
    }
}
