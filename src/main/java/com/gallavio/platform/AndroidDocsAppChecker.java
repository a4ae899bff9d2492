/*
 * Reports whether the package with the fixed name below is installed and enabled, using the
 * PackageManager of the context given at construction.
 */
package com.gallavio.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidDocsAppChecker implements DocsAppChecker {

    private final Context context;

    public AndroidDocsAppChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isDocsAppInstalled() {
        String packageName = "com.google.android.apps.docs";
        return isPackageEnabled(packageName, context.getPackageManager());
    }

    private boolean isPackageEnabled(String packageName, PackageManager mgr) {
        try {
            // A package that is not installed throws NameNotFoundException and yields false; one
            // that is installed but disabled yields false through info.enabled.
            ApplicationInfo info = mgr.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
