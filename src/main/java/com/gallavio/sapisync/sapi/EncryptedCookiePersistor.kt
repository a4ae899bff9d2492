/*
 * Stores OkHttp cookies in the private "CookiePersistence" preferences file, one entry per cookie,
 * each value being the serialized cookie encrypted with Aessifier. saveAll and removeAll gather
 * their changes in a single editor and commit them synchronously, while loadAll reads every entry
 * back through decrypt and then decode. The entry key is built from scheme, domain, path and name,
 * so saving and removing must derive the same key for a cookie to be replaced or deleted.
 */
package com.gallavio.sapisync.sapi

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import okhttp3.Cookie
import shared.core.security.Aessifier

/**
 * An encrypted cookie persistor backed by shared preferences
 */
class EncryptedCookiePersistor(context: Context) : CookiePersistor {
    private val LOG_TAG = "EncryptedCookiePersistor"

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(
            "CookiePersistence", Context.MODE_PRIVATE
        )

    private fun encodeCookie(cookie: Cookie): String {
        return SerializableCookie().encode(cookie)
    }

    private fun encrypt(str: String): String {
        return Aessifier.aessify(str)
    }

    private fun decrypt(str: String): String {
        return Aessifier.unaessify(str)
    }

    private fun cookieKey(cookie: Cookie): String {
        return (if (cookie.secure()) "https://" else "http://") + cookie.domain() + cookie.path() +
                "|" + cookie.name()
    }

    private fun decodeCookie(str: String): Cookie {
        return SerializableCookie().decode(str)
    }

    override fun loadAll(): MutableList<Cookie> {
        val cookies = ArrayList<Cookie>()
        val prefsMap = sharedPreferences.all
        for ((_, value) in prefsMap) {
            if (value != null) {
                try {
                    cookies.add(decodeCookie(decrypt(value as String)))
                } catch (t: Throwable) {
                    AppLogger.error(LOG_TAG, ValueSupplier<String> { "Error while loading cookies" }, t)
                }
            }
        }

        return cookies
    }

    override fun clear() {
        sharedPreferences.edit().clear().commit()
    }

    override fun removeAll(cookies: MutableCollection<Cookie>) {
        val editor = sharedPreferences.edit()
        for (cookie in cookies) {
            editor.remove(cookieKey(cookie))
        }
        editor.commit()
    }

    override fun saveAll(cookies: MutableCollection<Cookie>) {
        val editor = sharedPreferences.edit()
        for (cookie in cookies) {
            try {
                editor.putString(cookieKey(cookie), encrypt(encodeCookie(cookie)))
            } catch (t: Throwable) {
                AppLogger.error(LOG_TAG, ValueSupplier<String> { "Error while saving cookies" }, t)
            }
        }
        editor.commit()
    }

}
