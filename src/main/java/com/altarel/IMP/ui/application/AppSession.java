/*
 * Holds the process-wide Application, the current FragmentActivity and the permission helper in
 * one lazily created instance. Application-backed getters delegate straight to the stored
 * Application, and each throws NullPointerException until setApplication has been called.
 * Activity-bound operations read or change the activity under the instance lock. runOnUiThread
 * wraps each task so that it is dropped if the activity has changed by the time it runs.
 * StoryEditorActivity fills these fields in onCreate and clears the activity and helper in
 * onDestroy.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class AppSession {

    /**
     * Binds a task to the activity that was current when the task was posted. If the activity is
     * later replaced or cleared, the task is skipped without running.
     */
    private final class ActivityRunnable implements Runnable {
        private Runnable task;
        private Activity owner;

        public ActivityRunnable(Runnable task, Activity owner) {
            this.task = task;
            this.owner = owner;
        }

        @Override
        public void run() {
            // The activity check takes the same lock as setActivity and clearActivity. The task
            // itself then runs outside the lock.
            synchronized(AppSession.this) {
                if(activity != owner) {
                    return;
                }
            }

            // An Exception from the task is printed rather than thrown onto the UI thread.
            try {
                task.run();
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    private static AppSession instance = null;
    /**
     * volatile lets unsynchronized readers such as getActivity, getFragmentManager and
     * hasPermission see the latest value without taking the lock.
     */
    private volatile FragmentActivity activity = null;
    private volatile Application application = null;
    private volatile PermissionRequestManager permissionsHelper = null;
    private volatile boolean finishRequested = false;

    public static AppSession getInstance() {
        if(instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Resets finishRequested, so a new activity is not reported as gone because of a requestFinish
     * made for the previous one.
     */
    public final synchronized void setActivity(FragmentActivity activity) {
        finishRequested = false;
        this.activity = activity;
    }

    public AssetManager getAssetManager() {
        return application.getAssets();
    }

    public Context getContext() {
        return application.getBaseContext();
    }

    public ContentResolver getContentResolver() {
        return application.getContentResolver();
    }

    public File getFilesDir() {
        return application.getFilesDir();
    }

    /**
     * Returns null when no activity is set, so callers must check before using it.
     */
    public final FragmentManager getFragmentManager() {
        return (activity != null) ? activity.getSupportFragmentManager() : null;
    }

    public final Activity getActivity() {
        return activity;
    }

    public PackageManager getPackageManager() {
        return application.getPackageManager();
    }

    public String getPackageName() {
        return application.getPackageName();
    }

    public Resources getResources() {
        return application.getResources();
    }

    /**
     * Reports the activity as gone if there is none, if requestFinish was called, or if it is
     * finishing or destroyed. For example, right after requestFinish this returns true even before
     * the activity starts finishing.
     */
    public final synchronized boolean isActivityGone() {
        boolean gone = (activity == null || finishRequested || activity.isFinishing() || activity.isDestroyed());
        return gone;
    }

    /**
     * The flag is set even when no activity exists, so isActivityGone reports true. finish is
     * skipped when the activity is already finishing.
     */
    public final synchronized void requestFinish() {
        finishRequested = true;
        if(activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public final boolean hasPermission(String permission) {
        // Copies the volatile field into a local, so the null check and the call use the same
        // helper.
        PermissionRequestManager helper = permissionsHelper;
        // Returns true when the helper does not report the permission as denied, and false when no
        // helper is set.
        return helper != null && !helper.isPermissionDenied(permission);
    }

    /**
     * With no activity the task is silently discarded.
     */
    public final synchronized void runOnUiThread(Runnable task) {
        if(activity != null) {
            activity.runOnUiThread(new ActivityRunnable(task, activity));
        }
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    /**
     * Clears only when the caller is the current activity, so a late call from an old activity
     * cannot wipe out a newer one.
     */
    public final synchronized void clearActivity(FragmentActivity targetActivity) {
        if(activity == targetActivity) {
            activity = null;
        }
    }

    public final synchronized void setPermissionsHelper(PermissionRequestManager permissionsHelper) {
        this.permissionsHelper = permissionsHelper;
    }

    /**
     * When no helper is set, the request is dropped and the callback is never invoked.
     */
    public void registerPermissionCallback(String permission, PermissionRequestManager.RequestCallback callback) {
        PermissionRequestManager helper = permissionsHelper;
        if(helper != null) {
            helper.requestPermission(permission, callback);
        }
    }

    public Object getSystemService(String service) {
        return application.getSystemService(service);
    }

    public void sendBroadcast(Intent intent) {
        application.sendBroadcast(intent);
    }

}// end AppSession
