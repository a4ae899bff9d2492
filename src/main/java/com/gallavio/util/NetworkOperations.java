/*
 * Abstracts network access as an availability check plus send and receive calls on an
 * HttpConnection.
 */
package com.gallavio.util;

import com.gallavio.http.HttpConnection;

import java.io.IOException;

public interface NetworkOperations {

    boolean isAvailable();

    boolean send(HttpConnection httpConnection) throws IOException;

    boolean receive(HttpConnection httpConnection) throws IOException;
}
