/*
 * Answers PlatformInfo from the static android.os.Build fields, the JVM default time zone, the
 * secure ANDROID_ID setting and the screen layout of the context's resources; only getDeviceId and
 * isReducedUi use the context, and each value is read fresh on every call.
 */
package com.gallavio.platform.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.gallavio.platform.PlatformInfo;

import java.util.TimeZone;

/**
 * The platform information read from android.os.Build, the secure settings and the resources'
 * configuration.
 */
public class AndroidPlatformInfo implements PlatformInfo {

    private final Context context;

    public AndroidPlatformInfo(Context context) {
        this.context = context;
    }

    @Override
    public String getPlatformName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceModel() {
        return getModel();
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getOsVersion() {
        // Release name plus API level, e.g. release "13" with SDK_INT 33 gives "13 (33)".
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    @Override
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean isDesktop() {
        return false;
    }

    @Override
    public boolean isReducedUi() {
        // The mask keeps only the size bits of screenLayout; NORMAL, LARGE, XLARGE and UNDEFINED
        // all give false.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
