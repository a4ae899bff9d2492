package com.gallavio.platform.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformFeatures;

/**
 * Checks WiFi and cell network state from Android.
 */
public class ConnectivityAdapter implements PlatformFeatures {

    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;

    public ConnectivityAdapter() {
        Context context = ((PlatformEnvironmentImpl)PlatformEnvironmentHolder.getEnvironment()).getContext();
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean isNetworkConnected() {
        // There is no active network when this is null, and that counts as not connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ? info.isConnected() : false;
    }

    @Override
    public boolean isWifiConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Check if WiFi is connected
        if (wifiInfo != null) {
            // Only the WiFi state is checked, and only CONNECTED counts; CONNECTING gives false.
            return wifiInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        else {
            return false;
        }

    }

    @Override
    public boolean isCastSupported() {
        // True when roaming, WiFi is not connected and a mobile or WiMAX network is connected
        return isNetworkRoaming() && !isWifiConnected() && isMobileConnected();
    }

    @Override
    public boolean isDisconnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            // The result is inverted: it is true only when nothing is connected or connecting,
            // including when there is no active network at all.
            return !info.isConnectedOrConnecting();
        }
        else {
            return true;
        }
    }

    /**
     * @return true if a mobile or WiMAX network is connected
     */
    @Override
    public boolean isMobileConnected() {
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean connected = mobileInfo != null &&
                mobileInfo.getState() == NetworkInfo.State.CONNECTED;
        if (!connected) {
            // WiMAX is checked only when the mobile network is not connected.
            NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (wimaxInfo != null) {
                connected = wimaxInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return connected;
    }

    /**
     * Returns true if the device is roaming on the cell network.
     */
    public boolean isNetworkRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    @Override
    public String toString () {
        return String.format("Active network info: %s", connectivityManager.getActiveNetworkInfo());
    }
}
