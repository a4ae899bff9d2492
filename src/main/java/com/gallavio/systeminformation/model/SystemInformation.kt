/*
 * Holds server system settings deserialized by Gson, mostly as raw strings, and parses them on
 * demand in its getters. Numeric getters return -1 when a value is missing or is not a whole
 * number, so callers must treat negatives as unset. Flags default to false, and the version falls
 * back to a fixed marker.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.TimeUnit

class SystemInformation : Serializable {
    @SerializedName("subscription.disable-upgrade.plan-names")
    private var disableUpgradePlans: String? = null

    @SerializedName("folders.move-updates-limit")
    private var foldersMoveUpdatesLimit: String? = null

    @SerializedName("folders.softdelete-updates-limit")
    private var foldersSoftDeleteUpdatesLimit: String? = null

    @SerializedName("email-mandatory-for-sapi-and-syncml.enabled")
    private var mandatoryEmail: String? = null

    @SerializedName("sapiversion")
    private var rawSapiVersion: String? = null

    @SerializedName("unique-country-code")
    var singleCountryCode: String? = null

    @SerializedName("trash.cleanup.items-expire-time-in-minutes")
    private var trashExpireTimeInMinutes: String? = null

    @SerializedName("sapi.upload.max-size-in-mb")
    private var uploadMaxFileSizeInMb: String? = null

    @SerializedName("sapi.upload.endpoint")
    var uploadUrl: String? = null

    @SerializedName("logininfo")
    var loginInfo: LoginInfo = LoginInfo()

    @SerializedName("features")
    var features: List<String> = emptyList()

    /**
     * The !! throws on null and toLong throws on bad text, and both land in the catch, so an
     * absent value and a malformed one both give -1.
     */
    private fun getTrashExpireTimeInMinutes(): Long = try {
        trashExpireTimeInMinutes!!.toLong()
    } catch (t: Throwable) {
        -1
    }

    /**
     * Splits on commas without trimming, so "a,b" gives [a, b] while "a, b" keeps a leading space
     * in " b".
     */
    val disabledUpgradePlans: List<String>
        get() = if (disableUpgradePlans != null) {
            disableUpgradePlans!!.split(',')
        } else {
            emptyList()
        }

    fun getFoldersMoveUpdatesLimit(): Long = try {
        foldersMoveUpdatesLimit!!.toLong()
    } catch (t: Throwable) {
        -1
    }

    fun getFoldersSoftDeleteUpdatesLimit(): Long = try {
        foldersSoftDeleteUpdatesLimit!!.toLong()
    } catch (t: Throwable) {
        -1
    }

    /**
     * Keeps only the text before the first dash, so "2.5-rc1" becomes "2.5"; null or empty gives
     * SAPI_VERSION_UNKNOWN.
     */
    val sapiVersion: String
        get() = if (rawSapiVersion == null || rawSapiVersion!!.isEmpty()) {
            SAPI_VERSION_UNKNOWN
        } else {
            val dashIndex = rawSapiVersion!!.indexOf("-")

            if (dashIndex >= 0) {
                rawSapiVersion!!.substring(0, dashIndex)
            } else {
                rawSapiVersion!!
            }
        }

    /**
     * Division truncates toward zero, so 2880 minutes gives 2 days, 1439 gives 0, and the -1
     * fallback also gives 0.
     */
    val trashExpireTimeInDays: Long
        get() = TimeUnit.MINUTES.toDays(getTrashExpireTimeInMinutes())

    fun getUploadMaxFileSizeInMb(): Long = try {
        uploadMaxFileSizeInMb!!.toLong()
    } catch (t: Throwable) {
        -1
    }

    /**
     * Only "true", in any letter case, yields true; null or any other text yields false.
     */
    val isMandatoryEmail: Boolean
        get() = mandatoryEmail?.toBoolean() ?: false

    val isSingleCountryCode: Boolean
        get() {
            val code = singleCountryCode
            return code != null && code.length > 0
        }

    companion object {
        const val SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN"
    }
}
