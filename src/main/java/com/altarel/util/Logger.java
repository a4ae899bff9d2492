package com.altarel.util;

/**
 * Short form of {@link RtLogger} used by the photo filters; messages go through the channel levels
 * of {@link RtLogger}.
 */
public final class Logger {

	private Logger() {
	}

	/**
	 * Logs an info message on the given channel.
	 */
	public static void i(String tag, String msg) {
		RtLogger.info(tag, msg);
	}
}
