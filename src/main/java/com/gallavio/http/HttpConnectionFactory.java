/*
 * Hands out HttpConnection objects for GET, POST and DELETE through one shared, lazily created
 * instance. A HttpConnectionProvider must be installed with setProvider first; each request method
 * then asks it for a fresh connection of that kind, sets the given URL on it and returns it, or
 * returns null while no provider is set.
 */
package com.gallavio.http;

import java.io.IOException;

public class HttpConnectionFactory {

    private HttpConnectionProvider provider = null;

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static HttpConnectionFactory instance;

    /**
     * Protected, so callers outside subclasses and the package go through getInstance.
     */
    protected HttpConnectionFactory() { }

    public static HttpConnectionFactory getInstance() {
        HttpConnectionFactory factory = instance;
        if(factory == null){
            factory = new HttpConnectionFactory();
            instance = factory;
        }
        return factory;
    }

    public HttpConnection newGetRequest(String url) throws IOException {
        // Read once into a local so the null check and the call use the same provider even if
        // setProvider runs in between.
        HttpConnectionProvider currentProvider = provider;
        if (currentProvider != null) {
            HttpConnection connection = currentProvider.newGetConnection();
            connection.setUrl(url);
            return connection;
        }
        else {
            return null;
        }
    }

    public HttpConnection newPostRequest(String url) throws IOException {
        HttpConnectionProvider currentProvider = provider;
        if (currentProvider != null) {
            HttpConnection connection = currentProvider.newPostConnection();
            connection.setUrl(url);
            return connection;
        }
        else {
            return null;
        }
    }

    public void setProvider(HttpConnectionProvider provider) {
        this.provider = provider;
    }

    public HttpConnection newDeleteRequest(String url) throws IOException {
        HttpConnectionProvider currentProvider = provider;
        if (currentProvider != null) {
            HttpConnection connection = currentProvider.newDeleteConnection();
            connection.setUrl(url);
            return connection;
        }
        else {
            return null;
        }
    }
}
