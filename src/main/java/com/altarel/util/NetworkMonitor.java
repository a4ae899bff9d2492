/*
 * Keeps one reference-counted connectivity watcher: acquire creates it on the first call and
 * release tears it down after the last. While alive, it listens for connectivity-change broadcasts
 * on its own handler thread and records the current network type. It relays each change to
 * NotificationCenter as a didConnect or didDisconnect notification, with the NetworkInfo as
 * parameter. getInstance returns null before the first acquire and after the final release.
 */
package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

public final class NetworkMonitor {


	private static int refCount = 0;
	
	private static NetworkMonitor instance = null;
	
	private Context context;
	private HandlerThread handlerThread;
	private Handler handler;
	private ConnectivityReceiver receiver;
	private String networkType;
	
    /**
     * Connectivity broadcast receiver.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (null != intent && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        		try {
        			onConnectivityChanged(intent);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
    }
	

	private NetworkMonitor(Context context) {
		this.context = context;
		
		this.receiver = new ConnectivityReceiver();
				
		// create handler thread
		this.handlerThread = new HandlerThread("NetworkManager");
		// getLooper has no looper to return for a thread that was never started, so start must
		// come before the Handler is built.
		this.handlerThread.start();

		// create handler for broadcasted state changes
		this.handler = new Handler(handlerThread.getLooper());
		
	    // register to receive connectivity changes
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Passing the handler makes onReceive run on the NetworkManager thread instead of the main
	    // thread.
	    this.context.registerReceiver(this.receiver, filter, null, this.handler);
	}

	public static synchronized void release() {
		// Resetting refCount to 0 absorbs extra release calls. With refCount at 0, a release drops
		// it to -1, takes this branch and puts it back to 0, so the next acquire still creates a
		// fresh instance.
		if (--refCount <= 0) {
			if (null != instance) {
				try {
					instance.stop();
				}
				catch (IOException ignore) {
				}
			}
			
			refCount = 0;
			instance = null;
		}
	}

	public static NetworkMonitor getInstance() {
		return instance;
	}

    private void onConnectivityChanged(Intent intent) {
    	NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    	if (networkInfo.isConnected()) {
    		String type = networkInfo.getTypeName();
    		RtLogger.debug("RP-Application", "Network connected: " + type + " (" + networkInfo.getSubtypeName() + ")");
    		if (type.equalsIgnoreCase("mobile")) {
    			// For mobile connections the subtype name replaces the generic type, so
    			// networkType holds the cellular subtype rather than "mobile".
    			type = networkInfo.getSubtypeName();
    		}
    		this.networkType = type;
    		NotificationCenter.getInstance().postNotification("com.altarel.nm.didConnect", networkInfo, this);
    	} else {
    		RtLogger.debug("RP-Application", "Network disconnected: " + networkInfo.getTypeName());
    		NotificationCenter.getInstance().postNotification("com.altarel.nm.didDisconnect", networkInfo, this);
    		// networkType is cleared only after the disconnect notification is posted, so
    		// observers handling it can still read the old type through getNetworkType.
    		this.networkType = null;
    	}
    }

	/**
	 * Queries the ConnectivityManager at call time instead of using the state kept by the
	 * receiver, so it answers even before any broadcast has arrived.
	 */
	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null && manager.getActiveNetworkInfo() != null) {
			return manager.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	public void stop() throws IOException {		
		// unregister for connectivity changes
		this.context.unregisterReceiver(this.receiver);
		
		// stop handler thread
		this.handlerThread.quit();
		
		// free resources
		this.handlerThread = null;
		this.receiver = null;
		this.handler = null;
	}

	public String getNetworkType() {
		return this.networkType;
	}

	public static synchronized void acquire(Context context) {
		if (refCount == 0) {
			instance = new NetworkMonitor(context.getApplicationContext());
		}
		
		refCount++;
	} 

}
