/*
 * Adapts an OkHttp CookieJar to the SessionStore interface, so the API client gets the jar as its
 * session and can clear it.
 */
package com.gallavio.sapisync.sapi;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.gallavio.sapi.client.SessionStore;

import okhttp3.CookieJar;

public class CookieJarAdapter {

    public static SessionStore wrapCookieJar(CookieJar cookieJar) {
        return new CookieJarWrapper(cookieJar);
    }

    private static class CookieJarWrapper implements SessionStore {

        private final CookieJar cookieJar;

        public CookieJarWrapper(CookieJar cookieJar) {
            this.cookieJar = cookieJar;
        }

        @Override
        public CookieJar getSession() {
            return cookieJar;
        }

        @Override
        public void clear() {
            // A plain CookieJar has no clear operation, so clearing does nothing unless the jar is
            // a ClearableCookieJar.
            if (cookieJar instanceof ClearableCookieJar) {
                ((ClearableCookieJar) cookieJar).clear();
            }
        }
    }

}
