/*
 * Reports the active network's type, subtype, a signal level on a 0 to 4 scale and the Wi-Fi name,
 * plus a one-line text description. The singleton registers itself with TelephonyManager for
 * signal-strength callbacks when it is created, and caches the last computed mobile level.
 * currentNetworkState reads that cache for mobile networks, while Wi-Fi levels are computed on
 * demand from the current RSSI. close unregisters the listener and clears the singleton, so the
 * next mobile lookup creates and registers a fresh monitor whose level starts at 0.
 */
package com.altarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.altarel.IMP.ui.application.AppSession;

import java.io.Closeable;

/**
 * Wrapper for monitoring the device network signal strength.
 */
public class SignalMonitor extends PhoneStateListener implements Closeable
{
    
    /**
     * Without a connectivity service or an active network, all fields keep their defaults of 0 and
     * null. For types other than mobile and Wi-Fi, only type and subtype are filled.
     */
    public static class NetworkState
    {
        private int signalLevel;
        private int type;
        private int subtype;
        /**
         * Set only for Wi-Fi; on mobile it is null, which describeNetwork uses to leave out the
         * network name.
         */
        private String ssid;
        
        public int getSignalLevel()
        {
            return this.signalLevel;
        }
        
        public int getSubtype()
        {
            return subtype;
        }
        
        public int getType()
        {
            return type;
        }

        public String getSsid()
        {
            return ssid;
        }
    }
    

    /**
     * Retrieves the current network info.
     * 
     * @return network information (type and signal level)
     */
    public static NetworkState currentNetworkState()
    {
        NetworkState networkState = new NetworkState();
        ConnectivityManager cm = (ConnectivityManager) AppSession.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                networkState.type = networkInfo.getType();
                networkState.subtype = networkInfo.getSubtype();

                switch (networkInfo.getType())
                {
                case ConnectivityManager.TYPE_MOBILE:
                    // getInstance creates and registers the listener on first use. This read can
                    // therefore return 0 if no signal callback has arrived yet.
                    networkState.signalLevel = SignalMonitor.getInstance().signalLevel;
                    networkState.ssid = null;
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifiMgr =
                            (WifiManager) AppSession.getInstance().getApplicationContext().
                                    getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    // Bucketing RSSI into 5 levels gives 0 to 4, the same scale that computeLevel
                    // produces for mobile.
                    networkState.signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                    networkState.ssid = wifiInfo.getSSID();
                    break;
                    
                default:
                    break;
                }
            }
        }

        return networkState;        
    }

    /**
     * Provides a description of the current network state
     * 
     * @return description
     */
    public static String describeNetwork()
    {
        // Produces text such as Network type: LTE, SS: 3. On Wi-Fi, ", Network name: " and the
        // SSID are appended.
        NetworkState networkState = currentNetworkState();
        
        StringBuilder sb = new StringBuilder();
        sb.append("Network type: ");
        sb.append(networkTypeName(networkState));
        sb.append(", SS: ");
        sb.append(networkState.getSignalLevel());
        
        if (networkState.getSsid() != null)
        {
            sb.append(", Network name: ");
            sb.append(networkState.getSsid());
        }
        
        return sb.toString();
    }
    
    /**
     * Retrieves the singleton instance.
     * 
     * @return singleton instance
     */
    public static synchronized SignalMonitor getInstance()
    {
        // Created lazily under the class lock. Because construction subscribes to signal updates,
        // obtaining the instance is enough to start monitoring.
        if (instance == null)
        {
            instance = new SignalMonitor();
        }
        
        return instance;
    }
    
    /**
     * Singleton constructor.
     */
    private SignalMonitor()
    {
        TelephonyManager telephonyMgr = (TelephonyManager)
            AppSession.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, the system delivers onSignalStrengthsChanged to this object until close
        // passes LISTEN_NONE.
        telephonyMgr.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    
    /**
     * Releases resources.
     */
    @Override
    public synchronized void close()
    {
        TelephonyManager telephonyMgr = (TelephonyManager)
        AppSession.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Clearing instance lets a later getInstance build and register a new monitor. This
        // object's cached level is no longer updated.
        telephonyMgr.listen(this, PhoneStateListener.LISTEN_NONE);
        
        instance = null;
    }
    
    /*********
     * Overridden PhoneStateListener methods
     *********/

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength)
    {
        // Only the derived 0 to 4 level is kept; the raw SignalStrength is not stored.
        signalLevel = computeLevel(strength);
    }

    /**
     * Computes signal strength level from the signal strength info.
     * 
     * @param strength signal strength info
     * @return computed level
     */
    private int computeLevel(SignalStrength strength)
    {
        int level = 2; // default level

        // GSM ASU 99 means unknown and counts as level 0, together with values 0 to 2. For
        // example, asu 10 falls in 8 to 11 and yields 3, while asu 4 yields 1.
        if (strength.isGsm())
        {
            int asu = strength.getGsmSignalStrength();
            if (asu <= 2 || asu == 99)
            {
                level = 0;
            }
            else if (asu >= 12)
            {
                level = 4;
            }
            else if (asu >= 8)
            {
                level = 3;
            }
            else if (asu >= 5)
            {
                level = 2;
            }
            else
            {
                level = 1;
            }
        }
        else
        {
            int cdmaLevel = cdmaLevel(strength);
            int evdoLevel = evdoLevel(strength);
            // A level of 0 is treated as no data, so the other technology's level is used. When
            // both are known, the weaker one wins: cdma 3 with evdo 2 gives 2, and cdma 0 with
            // evdo 2 also gives 2.
            if (evdoLevel == 0)
            {
                // We don't know evdo, use cdma
                level = cdmaLevel;
            }
            else if (cdmaLevel == 0)
            {
                // We don't know cdma, use evdo
                level = evdoLevel;
            }
            else
            {
                // Use the lower signal strength
                level = cdmaLevel < evdoLevel ? cdmaLevel : evdoLevel;
            }
        }

        return level;
    }

    /**
     * Computes CDMA signal strength.
     * 
     * @param strength signal strength info
     * @return computed level
     */
    private int cdmaLevel(SignalStrength strength)
    {
        // The two measures are bucketed separately and the lower bucket is returned, so one poor
        // reading caps the level.
        final int cdmaDbm = strength.getCdmaDbm();
        final int cdmaEcio = strength.getCdmaEcio();
        
        int levelDbm;
        int levelEcio;
        
        if (cdmaDbm >= -75)
        {
            levelDbm = 4;
        }
        else if (cdmaDbm >= -85)
        {
            levelDbm = 3;
        }
        else if (cdmaDbm >= -95)
        {
            levelDbm = 2;
        }
        else if (cdmaDbm >= -100)
        {
            levelDbm = 1;
        }
        else
        {
            levelDbm = 0;
        }

        // Ec/Io are in dB*10
        if (cdmaEcio >= -90)
        {
            levelEcio = 4;
        }
        else if (cdmaEcio >= -110)
        {
            levelEcio = 3;
        }
        else if (cdmaEcio >= -130)
        {
            levelEcio = 2;
        }
        else if (cdmaEcio >= -150)
        {
            levelEcio = 1;
        }
        else
        {
            levelEcio = 0;
        }

        // Example: dBm -90 lies in -95 to -86 and gives level 2. Ec/Io -140, which is -14.0 dB,
        // lies in -150 to -131 and gives level 1. The method returns 1.
        return (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    /**
     * Computes EVDO signal strength.
     * 
     * @param strength signal strength info
     * @return computed level
     */
    private int evdoLevel(SignalStrength strength)
    {
        // Follows the same scheme as cdmaLevel, with EVDO thresholds for received power in dBm and
        // for signal-to-noise ratio.
        final int evdoDbm = strength.getEvdoDbm();
        final int evdoSnr = strength.getEvdoSnr();
        
        int levelEvdoDbm;
        int levelEvsoSnr;
        
        if (evdoDbm >= -65)
        {
            levelEvdoDbm = 4;
        }
        else if (evdoDbm >= -75)
        {
            levelEvdoDbm = 3;
        }
        else if (evdoDbm >= -90)
        {
            levelEvdoDbm = 2;
        }
        else if (evdoDbm >= -105)
        {
            levelEvdoDbm = 1;
        }
        else
        {
            levelEvdoDbm = 0;
        }

        if (evdoSnr >= 7)
        {
            levelEvsoSnr = 4;
        }
        else if (evdoSnr >= 5)
        {
            levelEvsoSnr = 3;
        }
        else if (evdoSnr >= 3)
        {
            levelEvsoSnr = 2;
        }
        else if (evdoSnr >= 1)
        {
            levelEvsoSnr = 1;
        }
        else
        {
            levelEvsoSnr = 0;
        }

        // Example: dBm -70 gives 3 and SNR 4 gives 2, so 2 is returned. An SNR below 1 forces 0,
        // which computeLevel reads as unknown EVDO and replaces with the CDMA level.
        return (levelEvdoDbm < levelEvsoSnr) ? levelEvdoDbm : levelEvsoSnr;
    }
    
    /**
     * Returns a name corresponding to the network type given the network type and subtype.
     * 
     * @param networkState network state info
     * @return network type name
     */
    private static String networkTypeName(NetworkState networkState)
    {
        String result;
        
        // Only mobile networks are broken down by subtype. The three EVDO revisions share one
        // label, and unlisted subtypes, like unlisted types, become Unknown.
        switch (networkState.getType())
        {
        case ConnectivityManager.TYPE_MOBILE:
            switch (networkState.getSubtype())
            {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "1xRTT";
                break;
                
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "CDMA";
                break;
                
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "eHRPD";
                break;
                
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "GPRS";
                break;
                
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "EVDO";
                break;
                
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "HSPA+";
                break;
                
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "HSUPA";
                break;
                
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "iDen";
                break;
            
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "LTE";
                break;
                
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "UMTS";
                break;
                
            default:
                result = "Unknown";
            }
            
            break;

        case ConnectivityManager.TYPE_WIFI:
            result = "WiFi";
            break;
            
        case ConnectivityManager.TYPE_ETHERNET:
            result = "Ethernet";
            break;
            
        case ConnectivityManager.TYPE_DUMMY: // invalid entry
        default:
            result = "Unknown";
        }
        
        return result;
    }    
    
    /*********
     * Data members
     *********/
    
    /**
     * Singleton instance.
     */
    private static SignalMonitor instance;
    
    /**
     * Last signal level
     */
    private int signalLevel;
}
