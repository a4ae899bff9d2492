package com.gallavio.sapi.client;

/**
 * Creates proxied instances of a service class
 */
public interface ServiceFactory {

    /**
     * Uses the base URL known to the factory
     */
    <T> T createService(Class<T> serviceClass);

    /**
     * Uses the given base URL
     */
    <T> T createService(Class<T> serviceClass, String baseUrl);
}
