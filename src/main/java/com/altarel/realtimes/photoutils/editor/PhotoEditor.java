/*
 * An activity that edits one image. The image's URI, a save directory, an origin and a
 * PhotoEditorOptions are read from a bundle in the launching intent. onCreate locks portrait and
 * initSdk acquires the shared managers, then a view fragment is shown and the image is requested.
 * imageRequestDidComplete hands the bitmap to the view fragment on the main thread. Editor
 * fragments push themselves on top through onEditOption and report back through onEditResult or
 * onEditResultCancel, and onComplete records a saved path in the activity result. The fields
 * bitmap, hasEdits, saved and activeEditor drive back handling, and onDestroy releases the
 * managers, recycles the bitmap and reports the event.
 */
package com.altarel.realtimes.photoutils.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.RSRuntimeException;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventReporter;
import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.photoeditor.filters.ScriptPreloader;
import com.altarel.IMP.photoeditor.fragments.PhotoViewFragment;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditor extends AppCompatActivity implements EditorHost, PermissionRequestManager.ActivityProvider, ImageRequestListener {
    /**
     * Keys inside the bundle stored under PHOTO_EDITOR_BUNDLE in the launching intent;
     * RESULT_EDIT_PHOTO carries the saved image path in the result intent.
     */
    public static final String PARAMS_IMAGE_URI_STRING = "params_image_uri";
    public static final String PARAMS_IMAGE_SAVE_DIR = "params_save_dir";
    public static final String PARAMS_ORIGIN = "params_origin";
    public static final String RESULT_EDIT_PHOTO = "PhotoEditResult";
    public static final String PHOTO_EDITOR_BUNDLE = "PhotoEditorBundle";
    public static final String PHOTO_EDITOR_OPTIONS = "PhotoEditorOptions";

    public static final String TAG = "PhotoEditor";

    /**
     * Origin is set from PARAMS_ORIGIN in onCreate, editor fragments reach it through
     * getBroadcastEvent, and onDestroy reports it through EventReporter.
     */
    public PhotoEditorEvent broadcastEvent = new PhotoEditorEvent();

    private PermissionRequestManager permissionsHelper;

    /**
     * Current image: onEditResult replaces it (recycling the old one when a different object comes
     * back), and onDestroy recycles it.
     */
    private Bitmap bitmap;

    private PhotoViewFragment photoViewFragment;
    /**
     * Editor fragment shown over the view fragment, or null; onEditOption accepts a new one only
     * while this is null.
     */
    private PhotoEditorFragment activeEditor;
    private String imageName;
    private androidx.exifinterface.media.ExifInterface exif;

    /**
     * isStopped is true from onStop until onStart or onRestart; pendingExit records an editor exit
     * asked for in that window, which onRestart carries out.
     */
    private boolean isStopped;
    private boolean pendingExit;

    private PhotoEditorOptions editorOptions;

    /**
     * Orientation requested before onCreate forced portrait, put back in onDestroy.
     */
    private int originalOrientation;

    /**
     * hasEdits becomes true after the first successful edit and decides whether leaving needs
     * confirmation; saved becomes true once onComplete gets a path and decides which result the
     * exit dialog leaves.
     */
    private boolean hasEdits;
    private boolean saved = false;

    private File saveDir;

    /**
     * Returns true only when an open editor was popped now; while stopped it sets pendingExit and
     * returns false, so callers take the fallback path as if no editor were open.
     */
    private boolean tryExitActiveEditor() {
        if (isStopped) {
            pendingExit = true;
            return false;
        } else {
            if (activeEditor != null) {
                exitActiveEditor();
                return true;
            }
        }

        return false;
    }

    /**
     * Collects each denied entry of S_PERMISSIONS and reports whether any exist.
     */
    private boolean hasMissingPermissions() {
        List<String> permissions = new ArrayList<String>();
        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionsHelper.isPermissionDenied(permission))
                permissions.add(permission);
        }

        return !permissions.isEmpty();
    }

    /**
     * Returns false whenever it has already called setResultAndFinish, so onCreate must stop. A
     * denied permission ends the activity with result code 9 before any manager is acquired.
     * CloudStickersManager, AssetCacheManager, MediaLibrary, ImageManager, DeviceManager and
     * NotificationCenter are released again in onDestroy.
     */
    private boolean initSdk() {
        if (AppSession.getInstance().getApplication() == null)
            AppSession.getInstance().setApplication(getApplication());

        permissionsHelper = new PermissionRequestManager(this);

        AppSession.getInstance().setActivity(this);
        AppSession.getInstance().setPermissionsHelper(permissionsHelper);

        if (hasMissingPermissions()) {
            setResultAndFinish(Activity.RESULT_OK, 9, "");
            return false;
        }

        MediaActionHandler.initialize(this);
        NotificationCenter.acquire();

        try {
            MediaLibrary.acquire(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            // The alert's completion handler does nothing; the activity finishes with
            // RESULT_CANCELED right after showing it.
            AlertDialogController.showAlertFromResources(R.string.db_open_downgrade_error_title,
                    R.string.db_open_downgrade_error_message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
                        }
                    });
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return false;
        }

        DeviceManager.start(PhotoEditor.this);
        DeviceManager.getInstance().setDiscovering(true);
        ImageManager.acquire(PhotoEditor.this);
        CloudStickersManager.acquire(PhotoEditor.this);
        AssetCacheManager.init(PhotoEditor.this);

        return true;
    }

    /**
     * The second argument is !hasEdits, so it is true before any edit and false after
     * onEditResult.
     */
    private void updateEditorsWithBitmap() {
        photoViewFragment.showBitmap(bitmap, !hasEdits);
        if (activeEditor != null) {
            activeEditor.showBitmap(bitmap, !hasEdits);
        }
    }

    /**
     * Pops only while the activity is alive, and an IllegalStateException from popBackStack is
     * logged rather than thrown. activeEditor is cleared in every case so a later onEditOption can
     * open another editor.
     */
    private void exitActiveEditor() {
        if (activeEditor != null && !isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                RtLogger.warn(TAG, "exitActiveEditor error: " + e);
            }
        }
        activeEditor = null;
    }

    private void showPhotoViewFragment() {
        // replace leaves this as the only fragment under "active_fragment_tag", the tag onCreate
        // looks up after recreation.
        photoViewFragment = PhotoViewFragment.newInstance(saveDir);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_view, photoViewFragment, "active_fragment_tag");
        transaction.commit();
    }

    private void showExitConfirmDialog() {
        // Only BUTTON_NEGATIVE, the exit button, acts. With nothing saved it finishes with
        // RESULT_CANCELED; after a save it keeps the result onComplete already set. The cancel
        // button just dismisses.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (!saved) {
                            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
                        } else {
                            finish();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.photo_editor_exit_without_saving);
        builder.setPositiveButton(R.string.cancel, onClickListener);
        builder.setNegativeButton(R.string.dialog_button_exit, onClickListener);
        builder.show();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public PhotoEditorEvent getBroadcastEvent() {
        return broadcastEvent;
    }

    @Override
    public androidx.exifinterface.media.ExifInterface getExif() {
        return exif;
    }

    @Override
    public String getName() {
        return imageName;
    }

    @Override
    public PhotoEditorOptions getOptions() {
        return editorOptions;
    }

    @Override
    public Activity getTargetActivity() {
        return this;
    }

    @Override
    public void imageRequestDidComplete(final ImageRequest2 imageRequest, final ImageData imageData, Throwable throwable) {
        // Exif is read on the thread that delivers this callback. The bitmap is assigned and shown
        // through postOnUI, which drops the update if the activity is finishing. A failed request
        // finishes with result code 10.
        if (throwable == null) {

            try {
                exif = ImageManager.getInstance().openSource(imageRequest.getUrl());
            } catch (IOException e) {
                logError("Unable to read exif", e);
            }

            postOnUI(new Runnable() {
                @Override
                public void run() {
                    bitmap = imageData.getBitmap();
                    updateEditorsWithBitmap();
                }
            });
        } else {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    @Override
    public void onBackPressed() {
        // Order of back handling: close an open editor, then let restoreOptions consume the press
        // (true means handled), then confirm if edits exist, else default back.
        if (activeEditor != null) {
            exitActiveEditor();
        } else if (!photoViewFragment.restoreOptions()) {
            if (hasEdits) {
                showExitConfirmDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onComplete(String imagePath) {
        // A non-null path sets the result with code -1 and the path, and the activity stays open
        // unless shouldCloseAfterSave. A null path finishes with code 10 only if nothing was saved
        // earlier; after a save the earlier result stands.
        if (imagePath != null) {
            setResultWithIntent(RESULT_OK, -1, imagePath);
            saved = true;
            if (editorOptions.shouldCloseAfterSave()) {
                finish();
            }
        } else if (!saved) {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!RealTimesSDK.isInitialized()) {
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);
        setContentView(R.layout.photo_editor_layout);

        RealTimesSDK.isValid(savedInstanceState);
        Bundle extras = getIntent().getBundleExtra(PhotoEditor.PHOTO_EDITOR_BUNDLE);

        // A missing or unparsable URI finishes with code 10 before the orientation is locked or
        // initSdk runs.
        editorOptions = extras.getParcelable(PHOTO_EDITOR_OPTIONS);

        String imageUri = extras.getString(PARAMS_IMAGE_URI_STRING);
        saveDir = (File) extras.getSerializable(PARAMS_IMAGE_SAVE_DIR);
        String origin = extras.getString(PARAMS_ORIGIN);
        if (ViewUtils.isNotEmpty(origin)) {
            broadcastEvent.setOrigin(origin);
        }

        if (imageUri == null) {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        } else {
            URL url;
            try {
                url = new URL(imageUri);
                imageName = url.getFileNameWithoutExtension();
            } catch (Exception e) {
                setResultAndFinish(Activity.RESULT_OK, 10, "");
                return;
            }

            // Captured before forcing portrait so onDestroy can restore it.
            originalOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (!initSdk()) {
                RtLogger.error(TAG, "init RT SDK - failed, close Photo Editor");
                return;
            }

            // On first launch the view fragment is created. After recreation the restored
            // fragments are found by tag. The bitmap is not kept in saved state, so the image is
            // requested again on both paths.
            if (savedInstanceState == null) {
                showPhotoViewFragment();

                requestImage(url);
            } else {
                photoViewFragment = (PhotoViewFragment) getSupportFragmentManager().findFragmentByTag("active_fragment_tag");
                activeEditor = (PhotoEditorFragment) getSupportFragmentManager().findFragmentByTag("editor_fragment_tag");

                requestImage(url);
            }

            // A RenderScript failure is only logged; the editor still opens.
            try {
                ScriptPreloader.preloadScripts(this);
            } catch (RSRuntimeException e) {
                RtLogger.error(TAG, "RenderScript initialization error: " + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Discovery is turned off while a DeviceManager instance still exists, before
        // DeviceManager.release. The bitmap is recycled only if present and not already recycled,
        // and the event is reported just before super.onDestroy.
        setRequestedOrientation(originalOrientation);

        if (permissionsHelper != null) {
            permissionsHelper.release();
            permissionsHelper = null;
        }

        AssetCacheManager.release();
        CloudStickersManager.release();
        if (DeviceManager.getInstance() != null)
            DeviceManager.getInstance().setDiscovering(false);
        MediaLibrary.release();
        ImageManager.release();
        DeviceManager.release();
        NotificationCenter.release();
        AppSession.getInstance().clearActivity(this);
        AppSession.getInstance().setPermissionsHelper(null);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        new EventReporter().reportPhotoEditorEvent(this, broadcastEvent);

        super.onDestroy();
    }

    @Override
    public void onEditOption(PhotoEditorFragment editorFragment) {
        if (activeEditor == null) {
            activeEditor = editorFragment;

            if (editorFragment != null) {
                showEditorFragment(editorFragment);
            }
        }
    }

    @Override
    public void onEditResult(Bitmap editedBitmap, Exception e) {
        // The old bitmap is recycled only when a different, live object comes back, so an editor
        // that returns the same Bitmap keeps it valid. Only the view fragment is refreshed before
        // the editor closes (or the close is deferred while stopped). On error, state is unchanged
        // and the editor stays open.
        if (e == null) {
            if (bitmap != editedBitmap && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = editedBitmap;
            hasEdits = true;

            photoViewFragment.showBitmap(bitmap, false);

            tryExitActiveEditor();
        } else {
            logError("onEditResult", e);
        }
    }

    @Override
    public void onEditResultCancel() {
        // While stopped, tryExitActiveEditor returns false even with an editor open, so the
        // restoreOptions, finish or confirm path runs. Without edits it finishes with
        // RESULT_CANCELED.
        if (!tryExitActiveEditor() && !photoViewFragment.restoreOptions()) {
            if (!hasEdits) {
                setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            } else {
                showExitConfirmDialog();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        isStopped = false;

        // Carries out an editor exit recorded while the activity was stopped.
        if (pendingExit) {
            tryExitActiveEditor();
            pendingExit = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        RealTimesSDK.validateKey(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        isStopped = true;
    }

    @Override
    public void postOnUI(Runnable runnable) {
        // Creates a main-looper Handler on each call; when finishing or destroyed the runnable is
        // dropped and never runs.
        if (!isFinishing() && !isDestroyed()) {
            Handler handler = new Handler(getMainLooper());
            handler.post(runnable);
        }
    }

    public void requestImage(final URL url) {
        // High quality with sample size 0; this activity is the listener, so the outcome arrives
        // in imageRequestDidComplete.
        ImageOptions options = new ImageOptions();
        options.setSampleSize(0);
        options.setHighQuality(true);

        ImageManager.getInstance().requestImage(
                url,
                -1,
                -1,
                2, options, this);
    }

    public void setResultAndFinish(int activityResult, int resultCode, String imagePath) {
        setResultWithIntent(activityResult, resultCode, imagePath);

        finish();
    }

    private void setResultWithIntent(int activityResult, int resultCode, String imagePath) {
        // Besides the activity result, the intent carries its own resultCode extra, the image
        // path, and the launching bundle echoed back so the caller gets its options again.
        Intent result = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        result.putExtra("resultCode", resultCode);
        result.putExtra(RESULT_EDIT_PHOTO, imagePath);
        result.putExtra(PHOTO_EDITOR_BUNDLE, getIntent().getBundleExtra(PhotoEditor.PHOTO_EDITOR_BUNDLE));
        setResult(activityResult, result);
    }

    private void logError(String logMessage, Exception e) {
        RtLogger.errorWithThrowable(TAG, logMessage, e);
    }

    private void showEditorFragment(Fragment fragment) {
        // add rather than replace keeps the view fragment underneath; addToBackStack lets
        // popBackStack and system back remove the editor, and onCreate finds it again by
        // "editor_fragment_tag".
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_view, fragment, "editor_fragment_tag");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
