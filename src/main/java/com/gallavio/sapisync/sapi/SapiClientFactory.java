/*
 * Builds and caches one process-wide authenticated ApiClient. On the first getSapiClient call it
 * wires a basic or OAuth2 auth interceptor, an encrypted persistent cookie jar exposed as a
 * SessionStore, device and cache settings, and network interceptors. Later calls return the same
 * client and ignore their arguments. The authenticator reads the browser URL from configuration,
 * posts a LogoutTrigger on the bus, keeps the validation key in SapiValidationStore, logs through
 * SapiLogger and publishes HTTP errors to the shared notifier.
 */
package com.gallavio.sapisync.sapi;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.CertificateTransparencyProvider;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.client.ApiClient;
import com.gallavio.sapi.client.ExtraInterceptorClient;
import com.gallavio.sapi.client.SessionStore;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorFactory;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.bus.BusRegistry;

import okhttp3.CookieJar;
import okhttp3.Interceptor;

public class SapiClientFactory extends SapiBaseFactory {

    /**
     * Set once under the lock in getSapiClient and shared by every caller after that.
     */
    private static ApiClient sapiClient;

    private static ApiClient createSapiClient(AuthMethod authMethod, Configuration configuration, Customization customization, Context context) {
        ExtraInterceptorClient client = new ExtraInterceptorClient(
            createAuthInterceptor(authMethod, customization, configuration, context),
            configuration.getCustomerIdentifier(),
            createCookieManager(context),
            SapiBaseFactory.createRateLimiter(configuration),
            SapiBaseFactory.createCacheStorage(configuration),
            new NetworkStatusInterceptor(configuration),
            CertificateTransparencyProvider.createInterceptor(customization)
        );
        // Added after construction, on top of the interceptors given to the constructor.
        client.addInterceptor(new NetworkInterceptor());
        return client;
    }

    public static ApiClient getSapiClient(AuthMethod authMethod, Configuration configuration, Customization customization, Context context) {
        // Double-checked creation: only the first successful call builds the client, so later
        // arguments such as a different authMethod have no effect. The lock is the
        // ExtraInterceptorClient class object, the same one SapiClientProvider uses, so creation
        // in the two factories is serialized against each other.
        if (sapiClient == null) {
            synchronized (ExtraInterceptorClient.class) {
                if (sapiClient == null) {
                    sapiClient = createSapiClient(authMethod, configuration, customization, context);
                }
            }
        }
        return sapiClient;
    }

    private static AuthenticatorInterceptorInterfaces createAuthenticator(Configuration configuration) {
        return new AuthenticatorInterceptorInterfaces(
            configuration::getBrowserUrl,
            cause -> BusRegistry.post(new LogoutTrigger(cause)),
            new AuthenticatorInterceptorInterfaces.ValidationKeyHolder() {
                @Override
                public String getValidationKey() {
                    return SapiValidationStore.getInstance().getValidationKey();
                }

                @Override
                public void setValidationKey(String key) {
                    SapiValidationStore.getInstance().storeValidationKey(key);
                }
            },
            new SapiLogger(),
            e -> HttpErrorNotifier.Companion.getNotifier().publishError(e)
        );
    }

    private static CookieJar createCookieJar(Context context) {
        // Cookies are cached in memory by SetCookieCache and persisted through
        // EncryptedCookiePersistor for the given context.
        return new PersistentCookieJar(new SetCookieCache(), new EncryptedCookiePersistor(context));
    }

    private static Interceptor createAuthInterceptor(AuthMethod authMethod, Customization customization, Configuration configuration, Context context) {
        // Only basic and OAuth2 methods are accepted. Any other authMethod throws
        // IllegalArgumentException, which escapes getSapiClient and leaves the cached client
        // unset, so a later call tries again.
        if (authMethod.isBasic()) {
            return AuthenticatorInterceptorFactory.createBasicInterceptor(authMethod, createAuthenticator(configuration));
        } else if (authMethod.isOAuth2()) {
            return AuthenticatorInterceptorFactory.createOAuthInterceptor(authMethod, createAuthenticator(configuration));
        }

        throw new IllegalArgumentException("Invalid CredentialsProvider");
    }

    private static SessionStore createCookieManager(Context context) {
        return CookieJarAdapter.wrapCookieJar(createCookieJar(context));
    }
}
