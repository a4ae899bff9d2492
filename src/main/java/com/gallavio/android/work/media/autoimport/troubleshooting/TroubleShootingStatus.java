package com.gallavio.android.work.media.autoimport.troubleshooting;

/**
 * Represents the current troubleshooting state of the application.
 *
 * This enum defines all possible states that can be detected by the troubleshooting system:
 * - No issues detected
 * - Battery saver mode is blocking background operations
 * - Auto-import functionality is having problems
 */
public enum TroubleShootingStatus {

    /**
     * No troubleshooting issues detected.
     */
    ALL_RIGHT,

    /**
     * Battery saver mode is enabled and is interfering with the application's
     * background operations, such as automatic media import.
     */
    BATTERY_SAVER_TROUBLE,

    /**
     * The automatic media import functionality is experiencing problems.
     */
    AUTO_IMPORT_TROUBLE
}
