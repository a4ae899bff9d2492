package com.gallavio.client.share.common;

/**
 * Raised when a share link is requested while there is no network to reach the server.
 */
public class NoNetworkException extends Exception {
}
