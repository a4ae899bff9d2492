package com.gallavio.battery;

import io.reactivex.Observable;

/**
 * Tells whether the battery allows the transfers to run, and whether the battery saver is on.
 */
public interface BatteryLevelControllerI {

    enum BatteryStatus {
        /** The battery level is above the threshold. */
        OK,
        /** The battery level is below the threshold and the device is not charging. */
        LOW,
        /** The device is connected to a power source. */
        CHARGING
    }

    enum BatterySaverStatus {
        ON,
        OFF
    }

    BatteryStatus getBatteryStatus();

    BatterySaverStatus getBatterySaverStatus();

    /**
     * @return the current battery status, then each change of it
     */
    Observable<BatteryStatus> observeBatteryStatus();

    /**
     * @return the current battery saver status, then each change of it
     */
    Observable<BatterySaverStatus> observeBatterySaverStatus();
}
