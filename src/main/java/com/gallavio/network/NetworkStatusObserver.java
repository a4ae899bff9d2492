package com.gallavio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusRegistry;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A class to monitor network status changes.
 *
 * <p>
 * The {@link #getStatusStream()} method allows to get an {@link Observable}
 * which will provide a new {@link NetworkStatus} whenever the network status
 * changes.
 */
public class NetworkStatusObserver extends BroadcastReceiver {

    private static final String TAG_LOG = "NetworkStatusObserver";

    private BehaviorSubject<NetworkStatus> statusSubject;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private static NetworkStatusObserver instance = null;

    /**
     * Constructor is protected for the singleton.
     */
    protected NetworkStatusObserver() {
    }

    private void dispatchStatus(NetworkStatus status) {
        if (statusSubject != null) {
            AppLogger.debug(TAG_LOG,
                    () -> "Dispatching new NetworkStatus: " + status);
            statusSubject.onNext(status);
        }
        BusRegistry.post(new ConnectivityChangeMessage(status));
    }

    private NetworkStatus getActiveNetworkStatus() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        AppLogger.debug(TAG_LOG,
                () -> "Active NetworkInfo: " + networkInfo);
        return classifyNetworkInfo(networkInfo);
    }

    public static synchronized NetworkStatusObserver getInstance() {
        if(instance == null) {
            instance = new NetworkStatusObserver();
        }
        return instance;
    }

    /**
     * Registers this {@link BroadcastReceiver} to listen for connectivity
     * changes.
     *
     * @param context the application context to use
     */
    public void register(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
        registerWith(context, cm, tm);
    }

    /**
     * We are monitoring the following broadcast:
     * @see ConnectivityManager#CONNECTIVITY_ACTION
     * @see Context#registerReceiver(BroadcastReceiver, android.content.IntentFilter)
     *
     * @param context {@link Context}
     * @param intent {@link Intent}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug(TAG_LOG,
                () -> "onReceive " + intent.getAction());
        NetworkInfo receivedNetworkInfo =
                intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkStatus status;
        if (receivedNetworkInfo != null) {
            AppLogger.debug(TAG_LOG,
                    () -> "NetworkInfo from Intent: " + receivedNetworkInfo);
            status = classifyNetworkInfo(receivedNetworkInfo);
            if (NetworkStatus.DISCONNECTED.equals(status)) {
                // Fallback to the active network status in this case.
                AppLogger.debug(TAG_LOG,
                        () -> "NetworkInfo from Intent results in DISCONNECTED status, fallback to active NetworkInfo");
                status = getActiveNetworkStatus();
            }
        } else {
            AppLogger.debug(TAG_LOG,
                    () -> "NetworkInfo from Intent is null, fallback to active NetworkInfo");
            status = getActiveNetworkStatus();
        }
        dispatchStatus(status);
    }

    /**
     * Ask the observer to refresh the internal status.
     */
    public void refresh() {
        NetworkStatus status = getActiveNetworkStatus();
        dispatchStatus(status);
    }

    /**
     * Registers this {@link BroadcastReceiver} to listen for connectivity
     * changes using the given {@code Context}, {@code ConnectivityManager} and
     * {@code TelephonyManager}.
     * You should normally call {@link #register(Context)}.
     *
     * @param context the {@link Context} to use
     * @param connectivityManager the {@link ConnectivityManager} to use
     * @param telephonyManager the {@link TelephonyManager} to use
     */
    public void registerWith(Context context,
                             ConnectivityManager connectivityManager,
                             TelephonyManager telephonyManager) {
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.statusSubject = BehaviorSubject.createDefault(getActiveNetworkStatus());
        context.registerReceiver(
                this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(
                this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        context.registerReceiver(
                this, new IntentFilter("com.gallavio.android.ACCOUNT_CHANGE_LISTENER"));
    }


    public NetworkStatus getCurrentStatus() {
        return statusSubject.getValue();
    }


    /**
     * Returns the {@link Observable} for the {@link NetworkStatus}.
     * <p>An Observable for {@link NetworkStatus} is like a stream to which you can
     * register several observers, each of them will receive all the
     * emitted {@link NetworkStatus} objects.
     *
     * @return the {@link Observable} used to give the {@link NetworkStatus}
     */
    public Observable<NetworkStatus> getStatusStream() {
        return statusSubject;
    }

    /**
     * Classification of the network.
     *
     * @param info the {@link NetworkInfo} to classify
     *
     * @return one of the {@link NetworkStatus} values
     */
    private NetworkStatus classifyNetworkInfo(NetworkInfo info) {
        NetworkStatus status = NetworkStatus.DISCONNECTED;
        if (info == null || !info.isConnected()) {
            status = NetworkStatus.DISCONNECTED;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            status = NetworkStatus.CONNECTED_WIFI;
        } else if (info.isRoaming() || telephonyManager.isNetworkRoaming()) {
            status = NetworkStatus.CONNECTED_ROAMING;
        } else {
            // Any other connected, non-roaming network counts as mobile data.
            status = NetworkStatus.CONNECTED_3G;
        }
        return status;
    }

}
