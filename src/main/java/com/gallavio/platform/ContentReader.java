/*
 * Declares a source of the push token; reading it may fail with IOException.
 */
package com.gallavio.platform;

import java.io.IOException;

/**
 * Reads text content
 */
public interface ContentReader {
    String getPushToken() throws IOException;
}
