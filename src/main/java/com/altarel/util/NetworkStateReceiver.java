/*
 * Registers as a broadcast receiver that does nothing when a broadcast arrives, and offers a
 * static check of whether the active network is connected.
 */
package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Broadcast receiver that offers a check for network connectivity.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
    
	/**
	 * Returns false when the ConnectivityManager or the active network info is missing.
	 */
	static public boolean isNetworkConnected(Context context) {
    	boolean ret = false;
    	
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != manager &&
			null != manager.getActiveNetworkInfo() && 
			manager.getActiveNetworkInfo().isConnected()) {
			ret = true;
		}
    	
    	return ret;
    }
}
