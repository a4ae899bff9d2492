/*
 * Sends log lines to the Android system log under a fixed tag, prefixing each with the current
 * date and splitting long text into pieces of at most 4096 characters. The level name picks the
 * priority. Fetching log content always throws, and level changes and resets are ignored.
 */
package com.gallavio.util;

import java.io.IOException;
import java.util.Date;

public class AndroidLogWriter implements LogWriter {
	
	private String tag;
	
    public AndroidLogWriter(String tag) {
    	this.tag = tag;
    }
    
    @Override
    public void write(String levelName, String message) {
        Date now = new Date();
        String string = new StringBuffer(now.toString()).append(" ").append(message).toString();
        int length = 0;
        // split into chunks of at most 4096 characters
        for (int i=0; i < string.length(); i=i+length) {
        	length = 4096;
        	// The last piece takes whatever remains, so a 10000-character line goes out as pieces
        	// of 4096, 4096 and 1808 characters.
        	if (i+length >= string.length()) {
        		length = string.length() - i;
        	}
        	String subString = string.substring(i, i+length);
	        if (levelName.equals("ERROR")) {
	        	android.util.Log.e(tag, subString);
	        } else if (levelName.equals("INFO")) {
	        	android.util.Log.i(tag, subString);
	        } else if (levelName.equals("DEBUG")) {
	        	android.util.Log.d(tag, subString);
	        } else {
	        	// Any other level name, including TRACE, is sent at verbose priority.
	        	android.util.Log.v(tag, subString);
	        }
        }
    }
    
	@Override
	public LogContent getLogContent() throws IOException {
		throw new IOException("Cannot get log content");
	}

	@Override
	public void setLevel(int level) {
		// not needed for Android logging
	}

	@Override
	public void reset() {
		// not needed for Android logging
	}
}
