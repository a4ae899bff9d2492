/*
 * Backs Store with a private SharedPreferences file of JSON strings. Writes and clear() use
 * apply(), so they commit asynchronously. A missing key reads as an empty string, which Store
 * treats as no value.
 */
package app.store

import android.content.Context

class SharedStore(appContext: Context) : Store() {

    private val prefs = appContext.getSharedPreferences(PREF_STORE_FILE, Context.MODE_PRIVATE)

    override fun putRawValue(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getRawValue(key: String): String? {
        return prefs.getString(key, "")
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREF_STORE_FILE = "fnblStore"
    }
}
