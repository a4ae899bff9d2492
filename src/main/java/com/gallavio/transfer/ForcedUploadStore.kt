/*
 * Persists a boolean flag that forces uploads under one key of the given Store, and clears it from
 * battery events. One instance is built lazily, and its constructor subscribes to the battery
 * status stream, writing false whenever the status turns CHARGING or OK. Callers write the flag
 * with setForcedUpload and read it once with isForcedUpload or as a stream with
 * observeForcedUpload; both read false when nothing is stored.
 */
package com.gallavio.transfer

import app.store.Store
import com.gallavio.battery.BatteryLevelControllerI
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

/**
 * Keeps track of the setting that forces the upload. The setting is cleared as soon as the battery status becomes
 * charging or OK.
 */
class ForcedUploadStore private constructor(
    private val store: Store,
    batteryLevelController: BatteryLevelControllerI
) {

    companion object {
        private const val KEY_FORCED_UPLOAD_STORE = "forced_upload_store_key"

        @Volatile
        private var instance: ForcedUploadStore? = null

        @JvmStatic
        fun getInstance(store: Store,
                        batteryLevelController: BatteryLevelControllerI
        ): ForcedUploadStore = this.instance ?: synchronized(this) {
            this.instance ?: ForcedUploadStore(store, batteryLevelController).also {
                this.instance = it
            }
        }
    }

    init {
        batteryLevelController.observeBatteryStatus()
            .distinctUntilChanged()
            .filter(ChargingOrOkFilter)
            .onErrorReturn(ErrorToOkMapper)
            .subscribe {
                setForcedUpload(false)
            }
    }

    @Suppress("UPPER_BOUND_VIOLATED")
    fun observeForcedUpload(): Observable<Boolean> {
        return store.observe(KEY_FORCED_UPLOAD_STORE, Boolean::class.java, false)
    }

    fun setForcedUpload(forced: Boolean) {
        store.put(KEY_FORCED_UPLOAD_STORE, forced)
    }

    fun isForcedUpload(): Boolean =
        store.get(KEY_FORCED_UPLOAD_STORE, Boolean::class.java, false)

    private object ChargingOrOkFilter : Predicate<BatteryLevelControllerI.BatteryStatus> {

        override fun test(status: BatteryLevelControllerI.BatteryStatus): Boolean {
            return status == BatteryLevelControllerI.BatteryStatus.CHARGING
                || status == BatteryLevelControllerI.BatteryStatus.OK
        }
    }

    private object ErrorToOkMapper : Function<Throwable, BatteryLevelControllerI.BatteryStatus> {

        override fun apply(error: Throwable): BatteryLevelControllerI.BatteryStatus {
            return BatteryLevelControllerI.BatteryStatus.OK
        }
    }
}
