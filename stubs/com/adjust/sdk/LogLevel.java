/*
 * Stand-in for Adjust's log level (com.adjust.sdk:adjust-android), which is not served here.
 * Only the values that the app uses are here.
 */
package com.adjust.sdk;

public enum LogLevel {
    DEBUG
}
