/*
 * Declares an interface of ten methods, each taking a tag and a message string and returning
 * boolean; five of them also accept a Throwable.
 */
package com.altarel.util;

public interface RtCustomLog 
{
	boolean v(String tag, String msg);
	boolean d(String tag, String msg);
    boolean i(String tag, String msg);
    boolean w(String tag, String msg);
    boolean e(String tag, String msg);
	
    /**
     * Overloads the five names above with a Throwable argument.
     */
    boolean v(String tag, String msg, Throwable tr);
    boolean d(String tag, String msg, Throwable tr);
    boolean i(String tag, String msg, Throwable tr);
    boolean w(String tag, String msg, Throwable tr);
    boolean e(String tag, String msg, Throwable tr);
}
// end of RtCustomLog.java
