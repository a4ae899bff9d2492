package com.gallavio.analytics

import app.store.KeyValueStore

/**
 * Stores one on/off flag under a fixed key with the values "0" and "1".
 */
class SaverPreferences(private val userPreferences: KeyValueStore, private val accountId: Int) {

    private val key: String = "CAPPTAIN_SAVER"
    private val offValue: String = "0"
    private val onValue: String = "1"

    // When nothing is stored yet, the constructor's int is used as the stored value
    var isEnabled: Boolean
        get() = userPreferences.getRawValue(key, accountId.toString()) == onValue
        set(value) {
            // Any stored string other than "1" reads back as disabled.
            userPreferences.putRawValue(key, if (value) { onValue } else { offValue })
        }

}
