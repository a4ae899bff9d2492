/*
 * Contract for building an instance of a service class bound to the given endpoint.
 */
package com.gallavio.sapi.client;

public interface ServiceCreator {
    <T> T createService(Class<T> serviceClass, String cloudEndPoint);
}
