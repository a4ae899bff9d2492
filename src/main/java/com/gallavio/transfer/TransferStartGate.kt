package com.gallavio.transfer

import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus
import com.gallavio.functional.ValueSupplier
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.util.AppLogger
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.Function7

/**
 * Observes several conditions for this transfer and emits once they require
 * the transfer to be interrupted.
 */
class TransferStartGate {

    /**
     * Used only as the log tag when the interrupt is logged.
     */
    private val logTag: String
    private val networkStatus: Observable<NetworkStatus>
    private val networkConstraint: Observable<NetworkConstraint>
    private val roamingConstraint: Observable<RoamingConstraint>
    private val controlStatus: Observable<TransferControlStatus>
    private val credentialsCheckPending: Observable<Boolean>
    private val batteryStatus: Observable<BatteryStatus>
    private val wasForced: Observable<Boolean>

    constructor(
        networkStatus: Observable<NetworkStatus>,
        networkConstraint: Observable<NetworkConstraint>,
        roamingConstraint: Observable<RoamingConstraint>,
        controlStatus: Observable<TransferControlStatus>,
        credentialsCheckPending: Observable<Boolean>,
        batteryStatus: Observable<BatteryStatus>,
        wasForced: Observable<Boolean>,
        logTag: String
    ) {
        this.networkStatus = networkStatus
        this.networkConstraint = networkConstraint
        this.roamingConstraint = roamingConstraint
        this.controlStatus = controlStatus
        this.credentialsCheckPending = credentialsCheckPending
        this.batteryStatus = batteryStatus
        this.wasForced = wasForced
        this.logTag = logTag
    }

    /**
     * Emits true once if the transfer has to be interrupted.
     */
    fun awaitInterrupt(): Maybe<Boolean> {
        // combineLatest emits nothing until all seven sources have emitted at least once, so a
        // silent source keeps the gate from ever firing.
        return Observable.combineLatest(
            networkStatus.distinctUntilChanged(),
            networkConstraint.distinctUntilChanged(),
            roamingConstraint.distinctUntilChanged(),
            controlStatus.distinctUntilChanged(),
            credentialsCheckPending.distinctUntilChanged(),
            batteryStatus.distinctUntilChanged(),
            wasForced.distinctUntilChanged(),
            Function7 { ns: NetworkStatus,
                        nc: NetworkConstraint,
                        rc: RoamingConstraint,
                        cs: TransferControlStatus,
                        cp: Boolean,
                        bs: BatteryStatus,
                        wf: Boolean ->
                shouldInterrupt(ns, nc, rc, cs, cp, bs, wf)
            })
            .filter { it }
            .doOnNext { AppLogger.debug(logTag, InterruptMessage) }
            .firstElement()
    }

    /**
     * Supplier form lets the logger build the message only when debug output is enabled.
     */
    private object InterruptMessage : ValueSupplier<String> {
        override fun get() = "Interrupt!"
    }

    companion object {

        /**
         * Only LOW counts; every other battery status passes.
         */
        private fun isLow(status: BatteryStatus): Boolean {
            return BatteryStatus.LOW == status
        }

        /**
         * Decides if a transfer has to be interrupted basing on:
         *
         * networkStatus          = NETWORK STATUS
         * networkConstraint      = NETWORK CONSTRAINTS
         * roamingConstraint      = ROAMING CONSTRAINT
         * controlStatus          = STATUS SET BY USER
         * batteryStatus          = STATUS SET BY BATTERY MONITOR
         * credentialsCheckPending = FALSE IF CREDENTIALS WERE CHECKED
         *
         * Rules:
         *
         * -- true if CheckCredentials is PENDING
         *
         * 1) NS.DISCONNECTED -- Disconnected. return true
         *
         * 2) NS.3G && NC.WIFI_ONLY -- On 3G but constrained on WIFI_ONLY. return true
         *
         * 3) NS.CONNECTED_ROAMING && RC.OFF -- In roaming but roaming disabled. return true
         *
         * 4) CS.Paused -- In pause. return true
         *
         * 5) BatteryLow -- return true unless was forced
         *
         * 6) all the rules are fine. return false
         */
        fun shouldInterrupt(
            networkStatus: NetworkStatus,
            networkConstraint: NetworkConstraint,
            roamingConstraint: RoamingConstraint,
            controlStatus: TransferControlStatus,
            credentialsCheckPending: Boolean,
            batteryStatus: BatteryStatus,
            wasForced: Boolean
        ): Boolean {
            // true if CheckCredentials is PENDING
            if (credentialsCheckPending) {
                // Checked first, so a pending credentials check interrupts whatever the other
                // inputs are.
                return true
            }

            // 1) NS.DISCONNECTED -- Disconnected
            val case1 = networkStatus == NetworkStatus.DISCONNECTED

            // 2) NS.3G && NC.WIFI_ONLY -- On 3G but constrained on WIFI_ONLY
            val case2 = networkStatus == NetworkStatus.CONNECTED_3G &&
                    networkConstraint == NetworkConstraint.WIFI_ONLY

            // 3) NS.CONNECTED_ROAMING && RC.OFF -- In roaming but roaming disabled
            val case3 = networkStatus == NetworkStatus.CONNECTED_ROAMING &&
                    roamingConstraint == RoamingConstraint.OFF

            // 4) CS.Paused -- In pause.
            val case4 = controlStatus == TransferControlStatus.Paused

            // 5) BatteryLow
            val case5 = isLow(batteryStatus)

            // 6) all the rules are fine: false
            return (case1 || case2 || case3 || case4) || (case5 && !wasForced)
        }
    }
}
