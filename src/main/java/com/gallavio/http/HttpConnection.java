/*
 * Declares one HTTP exchange: the request side sets URL, method and headers and sends a body from
 * a stream or a file, execute runs it, and the response side exposes status code, message,
 * headers, length and body stream, plus close, disconnect and reset. HttpConnectionFactory creates
 * instances and sets their URL.
 */
package com.gallavio.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {

    void close() throws IOException;

    void disconnect();

    String getHeader(String name) throws IOException;

    InputStream getInputStream() throws IOException;

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    void setHeader(String name, String value) throws IOException;

    void setMethod(String method) throws IOException;

    void setUrl(String url) throws IOException;

    void reset();

    void writeBody(final InputStream inputStream, long totalBytes)
                                                          throws IOException;

    void uploadFile(final File file, final long chunkSize, final String fileName, final String mimeType) throws IOException;

    long getContentLength() throws IOException;

    void execute() throws IOException;
}
