/*
 * Base for API clients that lazily build one OkHttp client and keep it in step with a session
 * flag. The first getClient call assembles the client from createClientBuilder, which subclasses
 * may extend. It then adds the application interceptor, the device, request-id and user-agent
 * interceptors, and an optional network interceptor. Later changes derive a new client from the
 * current one and swap it in under a lock rather than altering it. The session flag lapses seven
 * days after the last activation.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.network.interceptor.DeviceInfoInterceptor;
import com.gallavio.sapi.network.interceptor.RequestIdInterceptor;
import com.gallavio.sapi.network.interceptor.UserAgentInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public abstract class AbstractApiClient implements ApiClient {
    /**
     * Static, so one monitor guards client creation and replacement across every instance of every
     * subclass.
     */
    private static final Object lock = new Object();
    private final CacheInfo cacheConfig;
    private final DeviceInfo credentialsProvider;
    private final String baseUrl;
    private final SessionStore sessionStore;
    /**
     * Added to the client while a session is active and removed when it ends. While it is null,
     * setSessionActive changes nothing.
     */
    private Interceptor pendingInterceptor;
    private boolean sessionActive = false;
    private long lastLoginTime = 0;
    private OkHttpClient client;
    private Interceptor applicationInterceptor;
    private Interceptor networkInterceptor;

    public AbstractApiClient(
            String baseUrl,
            DeviceInfo credentialsProvider,
            SessionStore sessionStore,
            CacheInfo cacheConfig,
            Interceptor applicationInterceptor,
            Interceptor networkInterceptor
    ) {
        this.baseUrl = baseUrl;
        this.credentialsProvider = credentialsProvider;
        this.sessionStore = sessionStore;
        this.cacheConfig = cacheConfig;
        this.applicationInterceptor = applicationInterceptor;
        this.networkInterceptor = networkInterceptor;
    }

    private void removePendingInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder clientBuilder = getClient().newBuilder();
        clientBuilder.interceptors().remove(interceptor);
        setClient(clientBuilder.build());
    }

    /**
     * Application interceptors run in the order added. Any added in createClientBuilder run first,
     * then the application interceptor, then the device, request-id and user-agent ones.
     */
    private OkHttpClient buildClient() {
        OkHttpClient.Builder clientBuilder = createClientBuilder();

        clientBuilder.addInterceptor(applicationInterceptor);

        DeviceInfoInterceptor authInterceptor = createAuthInterceptor();
        clientBuilder.addInterceptor(authInterceptor);
        clientBuilder.addInterceptor(new RequestIdInterceptor());
        clientBuilder.addInterceptor(new UserAgentInterceptor(baseUrl));

        if (networkInterceptor != null) {
            clientBuilder.addNetworkInterceptor(networkInterceptor);
        }

        return clientBuilder.build();
    }

    /**
     * Reads the device id and name once, when the client is built. The name is Base64 encoded, and
     * a failed encoding passes null instead.
     */
    private DeviceInfoInterceptor createAuthInterceptor() {
        String deviceId = credentialsProvider.getDeviceId();
        String deviceName = credentialsProvider.getDeviceName();
        deviceName = encodeBase64(deviceName);

        return new DeviceInfoInterceptor(deviceId, deviceName);
    }

    public AbstractApiClient setPendingInterceptor(Interceptor pendingInterceptor) {
        this.pendingInterceptor = pendingInterceptor;
        return this;
    }

    @Override
    public SessionStore getSessionStore() {
        return sessionStore;
    }

    /**
     * Sets one-minute connect, read and write timeouts and takes cookies from the session store.
     * It allows modern TLS and plain HTTP connections, and adds a disk cache only when a cache
     * config is given.
     */
    protected OkHttpClient.Builder createClientBuilder() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES);

        clientBuilder.cookieJar(sessionStore.getSession());

        clientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));

        if (cacheConfig != null) {
            clientBuilder.cache(new Cache(cacheConfig.getCacheDir(), cacheConfig.getCacheSize()));
        }
        return clientBuilder;
    }

    /**
     * Builds from the current client so earlier additions are kept. Code already holding the old
     * client does not see the new interceptor.
     */
    public void addInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder clientBuilder = getClient().newBuilder();
        clientBuilder.addInterceptor(interceptor);
        setClient(clientBuilder.build());
    }

    /**
     * Provides a cached client, if it is not null, or a new client if it is not initialized.
     * <p>
     * The returned client can be custom, for example to enable the cache.
     */
    @Override
    public OkHttpClient getClient() {
        if (client == null) {
            synchronized (lock) {
                if (client == null) {
                    client = buildClient();
                }
            }
        }
        return client;
    }

    @Override
    public boolean isSessionActive() {
        if (sessionActive) { //checks if the last session has expired (~7 days)
            long currentTime = System.currentTimeMillis();
            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which fits in an int. A login at time t
            // reads as expired from t + 604,800,000 on.
            if ((currentTime - lastLoginTime) >= (7 * 24 * 60 * 60 * 1000)) {
                sessionActive = false;
            }
        }
        return sessionActive;
    }

    @Override
    public boolean setSessionActive(boolean sessionActive) {
        // Without a pending interceptor the call is ignored and the current state is returned.
        // Activating restarts the seven-day window.
        if (pendingInterceptor != null) {
            this.sessionActive = sessionActive;
            if (sessionActive) {
                // The interceptor is added only when the current client does not already hold it,
                // so activating twice in a row keeps a single copy.
                if (!getClient().interceptors().contains(pendingInterceptor)) {
                    addInterceptor(pendingInterceptor);
                }
                lastLoginTime = System.currentTimeMillis();
            } else {
                removePendingInterceptor(pendingInterceptor);
            }
        }
        return isSessionActive();
    }

    private void setClient(OkHttpClient client) {
        synchronized (lock) {
            this.client = client;
        }
    }

    /**
     * Any exception, including the one a null value causes, yields null.
     */
    private String encodeBase64(String the_value) {
        String result = null;
        try {
            byte[] data = the_value.getBytes(StandardCharsets.UTF_8);
            result = app.core.encoding.Base64Codec.encode(data, false);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
