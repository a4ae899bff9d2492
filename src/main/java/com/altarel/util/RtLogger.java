/*
 * Filters and prints log messages per channel: each tag maps to a minimum level, and a message
 * prints only when its level is at or above that minimum. The static block registers the default
 * channels and their levels. loadLevels then replaces those levels with values stored in
 * PreferenceStore once an AppSession exists, retrying on each isLoggable call until that succeeds.
 * Every public logging call goes through log, which checks isLoggable and routes by level and by
 * whether a throwable is present. The chosen print method offers the message to the custom log
 * first and falls back to android.util.Log.
 */
package com.altarel.util;

import android.util.Log;
import android.util.Pair;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.ui.application.AppSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rt Logger class. 
 *
 */
public class RtLogger {

	/** channelLevels holds the log levels (constants in this class) per channel. */
	private static HashMap<String, Integer> channelLevels = new HashMap<String, Integer>();
	
	/** customLog holds a custom implementation for logging */
	private static RtCustomLog customLog;
	
	/** Flag that is set once the channel levels were loaded from the preference store */
	private static boolean configLoaded = false;
	
	/** loggingEnabled the flag indicating whether logging operations are enabled. */
	private static boolean loggingEnabled = true;
	
	//  Log levels from lower to higher
	/** Constant for verbose level. */
	public final static int VERBOSE = 2;
	
	/** Constant for debug level. */
	public final static int DEBUG = 3;
	
	/** Constant for info level. */
	public final static int INFO = 4;
	
	/** Constant for warning level. */
	public final static int WARN = 5;
	
	/** Constant for error level. */
	public final static int ERROR = 6;
	
	/** The default channels list. */
	private static ArrayList<Pair<String, String>> defaultChannels = new ArrayList<Pair<String, String>>();

	
    static {
        // Each call records the display name and identifier and sets the level keyed by
        // identifier. Tags passed to the logging methods are matched against the identifier, not
        // the display name.
        registerChannel("RTSDK-Player",             "RTSDK-Player",         DEBUG);
        registerChannel("EnhancedStoryBuilder",     "EnhancedStoryBuilder", DEBUG);
        registerChannel("PhotoCollageViewer",       "PhotoCollageViewer",   DEBUG);

        registerChannel("PhotoEditor",              "PhotoEditor",          WARN);
        registerChannel("Photo access secure",      "RP-URLTokenRetriever", ERROR);
        registerChannel("DM traces",                "RP-DevicesManagement", ERROR);
        registerChannel("Cloud Device",             "RP-CloudDevice",       INFO);
        registerChannel("Video Player",             "RP-VideoPlayer",       ERROR);
        registerChannel("Transfer Manager",         "RP-Transfer",          ERROR);
        registerChannel("Share Manager",            "RP-Share",             ERROR);
        registerChannel("Http Communication",       "RP-Http",              ERROR);
        registerChannel("Facebook",                 "RP-Facebook",          ERROR);
        registerChannel("Google",                   "RP-Google",            ERROR);
        registerChannel("Instagram",                "RP-Instagram",         ERROR);
        registerChannel("Twitter",                  "RP-Twitter",           ERROR);
        registerChannel("Media Server",             "RP-MediaServer",       ERROR);
        registerChannel("Media Scanner",            "RP-MediaScanner",      ERROR);
        registerChannel("Chrome Cast",              "RP-ChromeCast",        ERROR);

        registerChannel("Media Library",            "RP-MediaLibrary",      ERROR);
        registerChannel("Application",              "RP-Application",       INFO);
        registerChannel("Referral",                 "RP-Referral",          ERROR);
        registerChannel("Transcoding",              "RP-Transcode",         ERROR);
        registerChannel("Photos",                   "RP-Photo",             ERROR);
        registerChannel("Auto Uploads",             "RP-AutoUpload",        ERROR);
        registerChannel("Gallery",                  "RP-Gallery",           ERROR);
        registerChannel("RealTimes",                "RP-RealTimes",         ERROR);
        registerChannel("RealTimes-Engine",         "RP-RT-Engine",         ERROR);
        registerChannel("RealTimes-Grouping",       "RP-Grouping",          ERROR);
        registerChannel("Image Manager",            "RP-Images",            ERROR);
        registerChannel("Cloud Library Update",     "RP-CloudLibRefresh",   ERROR);
        registerChannel("Other",                    "RP-Other",             ERROR);
        registerChannel("Album",                    "Album Sharing",        ERROR);
        registerChannel("Photo Curation",           "RP-PhotoCuration",     ERROR);
        registerChannel("Social",                   "RP-Social",            ERROR);
        registerChannel("RTNotifications",          "RP-RTNotifications",   ERROR);
        registerChannel("Cloud Flow Check",         "RP-CloudFlowCheck",    ERROR);
        registerChannel("Remove Info",              "RP-RemoveInfo",        ERROR);
        registerChannel("Cloud devices pauses",     "RP-CDPauseCycle",      ERROR);
        registerChannel("Push Notifications",       "RP-PushNotifications", ERROR);
        registerChannel("Cloud Featured Audio",     "RP-RTACloud",          ERROR);
        registerChannel("Purchase flow",            "RP-PurchaseFlow",      ERROR);
        registerChannel("User Info",                "RP-UserInfo",          ERROR);
        registerChannel("Carrier Info",             "RP-CarrierInfo",       ERROR);
        registerChannel("User Contacts",            "RP-CONTACTS",          ERROR);
        registerChannel("Dropbox",                  "RP-Dropbox",           ERROR);
        registerChannel("Vivo",                     "RP-Vivo",              ERROR);
        registerChannel("External Storage",         "RP-ExternalStorage",   ERROR);

        registerChannel("Collage",                  "RP-Collage",           ERROR);

        registerChannel("Enhanced stories",         "EnhancedStory",        DEBUG);
        registerChannel("RT Story thumb",           "RT-Story-Thumb",       DEBUG);
        registerChannel("RT Story metadata",        "RT-Story-metadata",    DEBUG);
        registerChannel("Mixpanel",                 "RP-Mixpanel",          ERROR);

        // If AppSession has no instance yet, this leaves the registered defaults in place and
        // configLoaded false, so loading is retried later.
        loadLevels();
    }

	/**
	 * Register a logging channel.
	 *
	 * @param channelName 	The channel name
	 * @param identifier 	the identifier of the channel (unique key)
	 * @param loggingLevel 	the loggingLevel of the channel
	 */
	private static void registerChannel(String channelName, String identifier, int loggingLevel) {
		// defaultChannels keeps the name and identifier pairs in registration order.
		defaultChannels.add(new Pair<String, String>(channelName, identifier));
		channelLevels.put(identifier, loggingLevel);
	}

	/**
	 * Checks if is loggable. Is the specified log (tag) loggable at the specified loggingLevel
	 *
	 * @param tag 			the log
	 * @param loggingLevel 	the loggingLevel to test
	 * @return true, if it is loggable
	 */
	public static boolean isLoggable(String tag, int loggingLevel) {
		// Runs the stored-level load on every check until it has succeeded once; after that it
		// returns at once.
		loadLevels();
		
		Integer level = channelLevels.get(tag);
		// A tag with no registered level uses the RP-Other level, which is ERROR by default, so
		// for example tag "nc" logs only errors.
		if (null == level) {
			// unknown tags fall back to the "Other" channel
			level = channelLevels.get("RP-Other");
		}
		// Lower numbers are more verbose. A channel at INFO (4) prints info (4), warn and error
		// but not debug (3), so the RP-Application debug calls in NetworkMonitor are dropped by
		// default.
		return level <= loggingLevel;
	}
	
    /**
     * Accepts any level without clamping and can add a new tag. The value is persisted only after
     * loadLevels has run. Before that, loadLevels later reads the stored value using this
     * in-memory level as the default, so a stored value would replace it.
     */
    public static void setChannelLevel(String channel, int level) {
    	channelLevels.put(channel, level);

    	if (configLoaded) {
	        PreferenceStore.putLong(channel, level);
    	}
    }

    public static void error(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    /**
     * Debug.
     *
     * @param tag the log
     * @param msg the msg
     */
    public static void debug(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }  
    
    /**
     * Same as debug(), with the throwable passed on to the log output.
     */
    public static void debugWithThrowable(String tag, String msg,
			Throwable tr) {
		log(DEBUG, tag, msg, tr);
	}

    /**
     * Same as errorWithTrace except that no stack trace is printed to standard error.
     */
    public static void errorWithThrowable(String tag, String msg,
			Throwable tr) {
		log(ERROR, tag, msg, tr);
		
	}
    
    /**
     * The stack trace is printed to standard error even when the ERROR message itself is filtered
     * out by the channel level.
     */
    public static void errorWithTrace(String tag, String msg,
			Throwable tr) {
		log(ERROR, tag, msg, tr);
		if(tr != null) {
			tr.printStackTrace();
		}
		
	}

    

	/**
	 * Each print method reads customLog once into a local, so the null check and the call use the
	 * same object even if setCustomLog runs in between. The custom log handles the message when it
	 * returns true; otherwise the system Log does.
	 */
	private static void printVerbose(String tag, String msg) {
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.v(tag, msg)){
            Log.v(tag, msg);
        }
	}

    private static void printErrorWithThrowable(String tag, String msg,
            Throwable tr) {
    	RtCustomLog customLog = RtLogger.customLog;
    	if(customLog == null || !customLog.e(tag, msg, tr)){
    		Log.e(tag, msg, tr);
            
        }
	}

    private static void printError(String tag, String msg){
        RtCustomLog customLog = RtLogger.customLog;
        if(customLog == null || !customLog.e(tag,msg)){
            Log.e(tag, msg);
        }
    }

	private static void printWarnWithThrowable(String tag, String msg, Throwable tr) {
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.w(tag, msg, tr)){
    		Log.w(tag, msg, tr);
            
        }
	}

	private static void printWarn(String tag, String msg){
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.w(tag,msg)){
            Log.w(tag, msg);
        }
	}

	private static void printInfoWithThrowable(String tag, String msg, Throwable tr) {
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.i(tag, msg, tr)){
    		Log.i(tag, msg, tr);
            
        }
	}

	private static void printInfo(String tag, String msg){
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.i(tag,msg)){
            Log.i(tag, msg); 
        }
	}

	private static void printDebugWithThrowable(String tag, String msg,
			Throwable tr) {
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.d(tag, msg, tr)){
    		Log.d(tag, msg, tr);
            
        }
		
	}

	private static void printDebug(String tag, String msg){
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.d(tag,msg))
        {Log.d(tag, msg);}
	}

	private static void printVerboseWithThrowable(String tag, String msg, Throwable tr) {
		RtCustomLog customLog = RtLogger.customLog;
		if(customLog == null || !customLog.v(tag, msg, tr)){
        	Log.v(tag, msg, tr);
            
        }
	}

	private static void log(int loggingLevel, String tag, String msg, Throwable th) {
    	// Filtering comes first, so a suppressed message reaches no printer.
    	if (!isLoggable(tag, loggingLevel)) {
    		return;
    	}
    	
        String msg2;
        // A null message is printed as an empty string, so every printer receives a non-null
        // message.
        if (msg == null) {
            msg2 = "";
        } else {
            msg2 = msg;
        }

        // loggingEnabled is a global switch checked after filtering; when it is false, nothing is
        // printed at any level.
        if (loggingEnabled) {
        	if(th != null) {
        		// VERBOSE and any value other than ERROR, WARN, INFO and DEBUG fall to the verbose
        		// printer.
        		switch (loggingLevel) {
                case ERROR:
                	printErrorWithThrowable(tag, msg2, th);
                    break;
                case WARN:
                	printWarnWithThrowable(tag, msg2,th);
                    break;
                case INFO:
                	printInfoWithThrowable(tag, msg2, th);
                    break;
                case DEBUG:
                	printDebugWithThrowable(tag, msg2, th);
                    break;
                default:
                	printVerboseWithThrowable(tag, msg2, th);
                    break;
            }
        	} else {
	            switch (loggingLevel) {
	                case ERROR:
	                	printError(tag, msg2);
	                    break;
	                case WARN:
	                	printWarn(tag, msg2);
	                    break;
	                case INFO:
	                	printInfo(tag, msg2);
	                    break;
	                case DEBUG:
	                	printDebug(tag, msg2);
	                    break;
	                default:
	                	printVerbose(tag, msg2);
	                    break;
	            }
        	}
        }
    }

    /**
     * Load the channels log levels.
     */
    private static void loadLevels() {
    	if (!configLoaded) {
    		try {
		    	// Stored levels are read only once an AppSession instance exists; until then the
		    	// registered defaults stay in effect.
		    	if (null != AppSession.getInstance()) {
			        for (String channel : channelLevels.keySet()) {
			            // The current in-memory level is passed as the default, so a channel with
			            // nothing stored keeps its level. Stored values are clamped to
			            // VERBOSE..ERROR, so a stored 9 becomes 6 and a stored 0 becomes 2.
			            Integer level = (int)PreferenceStore.getLong(channel, channelLevels.get(channel));
			            if (level < VERBOSE) level = VERBOSE;
			            if (level > ERROR) level = ERROR;
			            channelLevels.put(channel, level);
			        }
			        
			        // configLoaded is set only after every channel has been read. If an exception
			        // escapes partway, the flag stays false and the whole load runs again on the
			        // next isLoggable.
			        configLoaded = true;
		    	}
    		} catch (Exception ignored) { 
    		}
    	}
    }

	public static int getChannelLevel(String channel) {
		// The channel must have an entry; for an unknown identifier the null value fails on
		// unboxing with a NullPointerException.
		return channelLevels.get(channel);
	}

	/**
	 * Sets the custom logger
	 * @param customLog the custom logging implementation, or null to use the system log
     */
	public static void setCustomLog(RtCustomLog customLog){
		RtLogger.customLog = customLog;
	}

}
