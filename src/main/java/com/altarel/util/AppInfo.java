package com.altarel.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.altarel.IMP.ui.application.AppSession;

/**
 * Provides application information helpers.
 */
public class AppInfo
{
    private static final String[] PROD = {"RealTimes", "YOUR_PRODUCTION_SECRET_KEY"};
    private static final String[] TEST = {"RPC Pre-Production", "YOUR_TEST_SECRET_KEY"};

    /**
     * Returns true if the device is running JB 2 (aka MR2) or later
     * 
     * @return true if running JB 2 or later
     */
    public static boolean isJellyBeanMr2OrLater()
    {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Gets the application label for the current package.
     * 
     * @return app label
     */
    public static String getAppLabel()
    {
        final AppSession session = AppSession.getInstance();
        final PackageManager pkgMgr = session.getPackageManager();
        ApplicationInfo appInfo = null;
        try
        {
            appInfo = pkgMgr.getApplicationInfo(session.getPackageName(), 0);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
        }
        
        // Returns "(unknown)" when the package lookup fails.
        return appInfo != null ? (String) pkgMgr.getApplicationLabel(appInfo) : "(unknown)";
    }
}
