/*
 * Supplies new connections per HTTP method for HttpConnectionFactory to configure.
 */
package com.gallavio.http;

public interface HttpConnectionProvider {

    HttpConnection newGetConnection();
    HttpConnection newPostConnection();
    HttpConnection newDeleteConnection();

}
