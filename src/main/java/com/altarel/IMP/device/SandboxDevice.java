package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Sandbox device that connects automatically while it is enabled.
 */
public class SandboxDevice extends Device {
	/**
	 * Registers the autoconnect property as true at construction, so enabling the device is enough
	 * to trigger a connect through onPropertyChanged.
	 */
	public SandboxDevice(Context context) {
		// initialize the device
		super(context, 1024, "sandbox_rts", "sandbox_rts", 
			  1);
		
		this.setProperty(true, "dev.prop.autoconnect");
	}
	
	private void tryAutoConnect() {
		// get the state
		int state = this.getState();
		// Reference comparison with Boolean.TRUE: a null property, or a distinct Boolean object
		// holding true, counts as not set.
		boolean enabled = this.getProperty("dev.prop.enabled") == Boolean.TRUE; 
		boolean autoConnect = this.getProperty("dev.prop.autoconnect") == Boolean.TRUE; 
		
		// already connected or connecting - return
		if (state > 1)
			return;
		
		// device can be connected
		if (enabled && autoConnect)
			this.connect(null, null);
	}
	
	/**
	 * Connecting is synchronous: the state jumps straight to 3, and a second call while in state 3
	 * changes nothing and fires no callback.
	 */
	public void connect(HashMap<String, Object> params, ErrorListener listener) {
		if (this.getState() == 3)
			return;

		// set connected state
		this.setState(3);

		// notify listener immediately since there's no async process
		if (listener != null)
			listener.onError(this, null);
	}

	@Override
	public void close() throws IOException {
		// close the base class
		super.close();
		
		// disconnect
		this.disconnect();
	}
	
	public void disconnect() {
		if (this.getState() != 3)
			return;
		
		// set disconnected state
		this.setState(0);
	}

	@Override
	protected boolean supportsAudio(MediaItem item) {
		return false;
	}

	@Override
	public boolean supportsEntity(MediaEntity entity) {
		return false;
	}

	@Override
	public boolean supportsPhoto(MediaItem item) {
		return true;
	}

	@Override
	public boolean supportsVideo(MediaItem item) {
		return false;
	}

	@Override
	protected void onPropertyChanged(Object value, String prop) {
		// Only the enabled property matters here; a true value may connect, and any other value,
		// including null, disconnects.
		if (prop.equals("dev.prop.enabled")) {
			if (value == Boolean.TRUE)
				this.tryAutoConnect();
			else
				this.disconnect();
		}
	}
	
	@Override
	public File getStorageDirectory(boolean allowCreate) {
		// get storage directory from the app configuration
		return AppConfigProvider.getAppConfig().getStorageDirectory(allowCreate);   
	}
}
