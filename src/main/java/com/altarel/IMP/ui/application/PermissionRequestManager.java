package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altarel.IMP.configuration.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple manager class for handling run-time permission requests.
 */
public final class PermissionRequestManager {

    /**
     * Provides a target Activity reference, to which permission request
     * results will be delivered.
     */
    public interface ActivityProvider {
        Activity getTargetActivity();
    }

    /**
     * Callbacks.
     */
    public interface RequestCallback {

        /**
         * Permission request completion. Each permission is reported as
         * either granted or denied.
         */
        void onRequestCompleted(String[] permissions, boolean[] grantResults);
    }


    //
    // Constants
    //
    private static final String REQUESTED_PERMISSIONS = "requested.system.permissions";
    /**
     * Request codes run from 100 to 199 and then wrap back to 100.
     */
    private static final int REQUEST_CODE_RANGE_FIRST = 100;
    private static final int REQUEST_CODE_RANGE_LENGTH = 100;


    //
    // Members
    //
    private List<String> requestedPermissions;
    /**
     * Keyed by request code; a request without a callback leaves no entry, so its result is
     * ignored.
     */
    private SparseArray<RequestCallback> pendingCallbacks = new SparseArray<>();
    private Activity activity;

    /**
     * Request code, an indexer basically. In the range [first, first+len),
     * wrapping around. This is just to make it easier to match a request
     * callback with the original request.
     */
    private int nextRequestCode = REQUEST_CODE_RANGE_FIRST;

    /**
     * Throws IllegalArgumentException when there is no provider or it returns no activity.
     */
    public PermissionRequestManager(ActivityProvider activityProvider) {
        activity = activityProvider != null ? activityProvider.getTargetActivity() : null;
        if (activity == null) {
            throw new IllegalArgumentException("PermissionRequestManager - missing handler activity");
        }
        // The list of already requested permissions is loaded from preferences and written back
        // only in release().
        requestedPermissions = PreferenceStore.getStringList(REQUESTED_PERMISSIONS);
        if (requestedPermissions == null) {
            requestedPermissions = new ArrayList<>();
        }
    }

    /**
     * Pre-increments, so the first request uses 101, not 100. Example: 199 minus 100 is 99, (99+1)
     * % 100 is 0, giving 100.
     */
    private int advanceRequestCode() {
        int next = nextRequestCode - REQUEST_CODE_RANGE_FIRST;
        next = (next+1) % REQUEST_CODE_RANGE_LENGTH;
        return nextRequestCode = next + REQUEST_CODE_RANGE_FIRST;
    }

    /**
     * Method provided to receive a target Activity's permission request results.
     * The target Activity should call it from its onRequestPermissionsResult().
     */
    public final void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        RequestCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Sized from permissions; with an empty grantResults, such as a cancelled request,
            // every entry stays false, meaning denied.
            boolean[] requestResults = new boolean[permissions.length];
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; ++i) {
                    requestResults[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            try {
                // Exceptions from the callback are swallowed so the pending entry is still
                // removed.
                callback.onRequestCompleted(permissions, requestResults);
            } catch (Exception ignored) {}
            // Each callback fires at most once; after wrapping through 100 codes a stale entry
            // with the same code would be replaced by append.
            pendingCallbacks.delete(requestCode);
        }
    }

    /**
     * After release() the activity is null, so further requests or permission checks on this
     * manager will fail.
     */
    public void release() {
        PreferenceStore.putStringList(REQUESTED_PERMISSIONS, requestedPermissions);
        pendingCallbacks.clear();
        activity = null;
    }

    public boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Single permission request. The callback, which is optional, will be invoked
     * on request completion, as part of the target Activity's
     * onRequestPermissionsResult() processing.
     */
    public void requestPermission(String permission, RequestCallback callback) {
        requestPermissions(new String[] { permission }, callback);
    }

    /**
     * Array of permissions request. The callback, which is optional, will be
     * invoked on request completion, as part of the target Activity's
     * onRequestPermissionsResult() processing.
     */
    public void requestPermissions(String[] permissions, RequestCallback callback) {
        int requestCode = advanceRequestCode();
        if (callback != null) {
            // A code whose callback is still pending is overwritten here when the counter wraps
            // around.
            pendingCallbacks.append(requestCode, callback);
        }
        // keep track of what we have already requested
        for (String p : permissions) {
            // Permissions are added only once, so the stored list has no duplicates.
            if (!requestedPermissions.contains(p)) {
                requestedPermissions.add(p);
            }
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
