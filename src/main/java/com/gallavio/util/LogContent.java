/*
 * Pairs retrieved log text with a count that the constructor receives as an error count.
 */
package com.gallavio.util;

public class LogContent {

	// The content of the log
	private String content = null;
	
	private int count;

	public LogContent(int errorCount, String content) {
		this.count = errorCount;
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}
	
	public int getCount() {
		return count;
	}
}
