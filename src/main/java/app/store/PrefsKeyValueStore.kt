/*
 * Implements KeyValueStore over a private SharedPreferences file. Writes go through apply(), so
 * they are committed asynchronously. Reads fall back to the default when the stored value is null.
 */
package app.store

import android.content.Context

class PrefsKeyValueStore(appContext: Context) : KeyValueStore {
    private val prefsName = "fnblPref"
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun putRawValue(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getRawValue(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }
}
